/*
 * Prompts the user to subscribe to a YouTube channel named by action.id and records each channel
 * id in a string set in prefs under KEY_SUBSCRIBED_CHANNELS. isPassed checks that set, so a
 * channel counts as done once doAction has saved it, whether or not the user actually subscribes.
 */
package com.android.library.force.action.subsribe

import android.content.Context
import com.android.library.force.action.BaseAction
import com.android.library.force.action.ForceActions.Companion.KEY_SUBSCRIBED_CHANNELS
import com.android.library.force.action.R
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.openYoutubeChannel
import com.android.library.force.action.put

class SubscribeAction(context: Context, action: ForceActionModel) : BaseAction(context, action) {
    override fun getTitle(): String? = null
    override fun getSubTitle(): String {
        return context.getString(R.string.text_subscribe_sub_title, action.title)
    }

    override fun getButtonText(): String {
        return context.getString(R.string.text_subscribe_button)
    }

    override fun doAction(done: () -> Unit) {
        save()
        done()
        // action.id must be non-null here, or the !! throws after save and done have already run.
        context.openYoutubeChannel(action.id!!)
    }

    override fun isPassed(): Boolean {
        val set = prefs.getStringSet(KEY_SUBSCRIBED_CHANNELS, setOf())!!
        return set.contains(action.id)
    }

    override fun save() {
        // A copy is changed and put back, so the stored set is never changed in place; if the id
        // is already present, nothing is written.
        val set = prefs.getStringSet(KEY_SUBSCRIBED_CHANNELS, mutableSetOf())!!.toMutableSet()
        if (!set.contains(action.id)) {
            set.add(action.id)
            prefs.put(KEY_SUBSCRIBED_CHANNELS, set)
        }
    }
}
