/*
 * A list Item that wraps favorite stories and starts with an empty list.
 */
package com.android.apps.model

class FavoritesNewUpdate(var listStory: ArrayList<Story> = arrayListOf()) : Item()
