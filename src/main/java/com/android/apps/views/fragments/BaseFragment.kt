package com.android.apps.views.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Base of the app's screens: inflates getLayoutId(), then, once the view exists, runs
 * initialVariable, initialViewComponent and load in that order.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayoutId(): Int

    /** Page title when the fragment is a tab. */
    open fun getFragmentTitle(): String = ""

    open fun initialVariable() {}

    open fun initialViewComponent() {}

    open fun load() {}

    /**
     * attachToRoot is false because the fragment manager adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Subclasses may rely on this order: variables before views, and views before load.
        initialVariable()
        initialViewComponent()
        load()
    }
}
