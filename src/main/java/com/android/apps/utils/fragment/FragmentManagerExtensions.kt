/*
 * Adds, replaces, removes and looks up fragments on a FragmentManager, tagging each added fragment
 * with its class's simple name so that get and pop can find it by that tag. Every transaction uses
 * custom animations and commits allowing state loss. pop removes the fragment named by the top
 * back stack entry but leaves the entry itself on the stack.
 */
package com.android.apps.utils.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.android.apps.R

fun FragmentManager.get(name: String): Fragment? {
    return findFragmentByTag(name)
}

fun FragmentManager.pop(): Boolean {
    if (backStackEntryCount == 0) return false
    // push and replace give the back stack entry the same simple name as the fragment's tag, so
    // the lookup finds the fragment they added.
    val fragment = getBackStackEntryAt(backStackEntryCount - 1).name?.let { findFragmentByTag(it) }
    return fragment?.let {
        remove(it)
        true
    } ?: false
}

fun FragmentManager.push(fragment: Fragment, inAnim: Int = R.anim.abc_grow_fade_in_from_bottom, outAnim: Int = R.anim.abc_shrink_fade_out_from_bottom, container: Int, allowAddToBackStack: Boolean = false) {
    val transaction = beginTransaction()
        .setCustomAnimations(inAnim, outAnim)
        .add(container, fragment, fragment.javaClass.simpleName)
    if(allowAddToBackStack) transaction.addToBackStack(fragment.javaClass.simpleName)
    transaction.commitAllowingStateLoss()
}

fun FragmentManager.remove(fragment: Fragment, inAnim: Int = R.anim.abc_grow_fade_in_from_bottom, outAnim: Int = R.anim.abc_shrink_fade_out_from_bottom) {
    beginTransaction()
        .setCustomAnimations(inAnim, outAnim)
        .remove(fragment)
        .commitAllowingStateLoss()
}

fun FragmentManager.replace(fragment: Fragment, inAnim: Int = R.anim.abc_grow_fade_in_from_bottom, outAnim: Int = R.anim.abc_shrink_fade_out_from_bottom, container: Int, allowAddToBackStack: Boolean = false) {
    val transaction = beginTransaction()
        .setCustomAnimations(inAnim, outAnim)
        .replace(container, fragment, fragment.javaClass.simpleName)
    if(allowAddToBackStack) transaction.addToBackStack(fragment.javaClass.simpleName)
    transaction.commitAllowingStateLoss()
}
