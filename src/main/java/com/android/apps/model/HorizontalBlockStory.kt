/*
 * A BlockStory subtype with identical fields, told apart from it only by its type.
 */
package com.android.apps.model

open class HorizontalBlockStory(
    title: String,
    seeMore: String,
    listStory: List<Story>
) : BlockStory(title, seeMore, listStory)
