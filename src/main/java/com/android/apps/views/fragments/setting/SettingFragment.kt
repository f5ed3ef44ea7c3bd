/*
 * Shows the settings screen: it hosts PrefsFragment in its own container through the child
 * fragment manager, empties the options menu, and locks the navigation drawer while visible,
 * unlocking it from the toolbar's back button.
 */
package com.android.apps.views.fragments.setting

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.android.apps.R
import com.android.apps.components.drawer.DrawerViewInterface
import com.android.apps.utils.fragment.push
import com.android.apps.views.fragments.BaseFragment
import com.google.android.material.appbar.MaterialToolbar

class SettingFragment : BaseFragment() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing after the super call empties whatever the activity's menu held, so this screen
        // shows no menu items.
        menu.clear()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_setting
    }

    override fun initialViewComponent() {
        val prefsFragment = PrefsFragment()
        childFragmentManager.push(prefsFragment, container = R.id.fragment_setting, allowAddToBackStack = true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val activity = activity as DrawerViewInterface
        activity.lockDrawer()

        requireView().findViewById<MaterialToolbar>(R.id.toolbar_setting).setNavigationOnClickListener {
            val fragmentManager = (context as AppCompatActivity).supportFragmentManager
            fragmentManager.popBackStack()
            // popBackStack only queues the pop, so this count is read before the pop runs; the
            // drawer unlocks when exactly one entry remained at that moment.
            if (fragmentManager.backStackEntryCount == 1) {
                (this@SettingFragment.activity as DrawerViewInterface).unlockDrawer()
            }
        }
    }
}
