/*
 * Serves two ready-made fragments to a ViewPager as tabs: detail at position 0 and chapters at 1.
 * Each tab's title comes from that fragment's getFragmentTitle. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab is resumed.
 */
package com.android.apps.components.viewpager.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.storydetail.ChapterFragment
import com.android.apps.views.fragments.storydetail.DetailFragment

/**
 * The story detail's two tabs, detail then chapters; each tab is titled by its fragment.
 */
class FragmentContentPagerAdapter(
    fragmentManager: FragmentManager,
    detailFragment: DetailFragment,
    chapterFragment: ChapterFragment
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = listOf<BaseFragment>(detailFragment, chapterFragment)

    override fun getCount() = fragments.size

    /**
     * Returns the instances passed in rather than new ones; a position outside 0..1 throws
     * IndexOutOfBoundsException.
     */
    override fun getItem(position: Int) = fragments[position]

    override fun getPageTitle(position: Int): CharSequence = fragments[position].getFragmentTitle()
}
