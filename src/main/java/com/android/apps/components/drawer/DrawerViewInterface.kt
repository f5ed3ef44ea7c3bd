/*
 * Contract for a view whose navigation drawer can be locked and unlocked.
 */
package com.android.apps.components.drawer

interface DrawerViewInterface {

    fun lockDrawer()

    fun unlockDrawer()
}
