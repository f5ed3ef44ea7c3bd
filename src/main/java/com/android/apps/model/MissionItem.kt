/*
 * A marker Item with no data, told apart from other entries only by its type.
 */
package com.android.apps.model

class MissionItem : Item()
