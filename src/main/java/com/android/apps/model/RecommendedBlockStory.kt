/*
 * Recommended-stories block; passes title, see-more text and stories unchanged to
 * HorizontalBlockStory.
 */
package com.android.apps.model

class RecommendedBlockStory(title: String,
                            seeMore: String,
                            listStory: List<Story>) : HorizontalBlockStory(title, seeMore, listStory)
