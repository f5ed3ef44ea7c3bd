/*
 * Asks the user to rate an app through the Play in-app review flow, and opens the store page if
 * that flow fails. Rated apps are stored in a string set in prefs under KEY_RATE_APPS, which
 * isPassed reads back. The target is action.id, or ForceActions.packageId when the id is null or
 * empty. doAction saves first and only then starts the review.
 */
package com.android.library.force.action.rate

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.library.force.action.BaseAction
import com.android.library.force.action.ForceActions
import com.android.library.force.action.ForceActions.Companion.KEY_RATE_APPS
import com.android.library.force.action.R
import com.android.library.force.action.goStore
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.put
import com.google.android.play.core.review.ReviewManagerFactory

open class RateAction(context: Context, action: ForceActionModel) : BaseAction(context, action) {
    override fun getTitle(): String? = null
    override fun getSubTitle(): String = context.getString(R.string.text_rate_sub_title)
    override fun getButtonText(): String = context.getString(R.string.text_rate_button)

    private val manager = ReviewManagerFactory.create(context)
    override fun doAction(done: () -> Unit) {
        // Saving comes first, so isPassed returns true afterwards even if the user dismisses the
        // review or the store fallback runs.
        save()
        inAppReview({
            done()
        }, {
            // In-app review unavailable: fall back to the store page
            done()
            // An id of null or "" falls back to ForceActions.packageId, the same choice save and
            // isPassed make.
            if (action.id.isNullOrEmpty()) {
                context.goStore(ForceActions.packageId)
            } else {
                context.goStore(action.id)
            }
        })
    }


    /**
     * This runs in two async steps, requestReviewFlow and then launchReviewFlow: done runs when
     * the launched flow succeeds, and failure runs if either step fails.
     */
    private fun inAppReview(done: () -> Unit, failure: () -> Unit) {
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo = task.result

                // launchReviewFlow needs an Activity, so the context given to this action must be
                // one, or this cast throws inside the listener.
                val flow = manager.launchReviewFlow(context as Activity, reviewInfo)

                Log.w("inappreview", "success 1")

                flow.addOnSuccessListener {
                    Log.w("inappreview", "success 2")
                    done()
                }
                flow.addOnFailureListener {
                    it.printStackTrace()
                    Log.w("inappreview", "failed 2")
                    failure()
                }
            } else {
                task.exception?.printStackTrace()
                Log.w("inappreview", "failed 1")
                failure()
            }
        }
    }

    /**
     * The key choice matches save, so a package recorded there is found here.
     */
    override fun isPassed(): Boolean {
        if (!action.id.isNullOrEmpty()) {
            return prefs.getStringSet(KEY_RATE_APPS, setOf())?.contains(action.id) == true
        }
        return prefs.getStringSet(KEY_RATE_APPS, setOf())?.contains(ForceActions.packageId) == true
    }

    override fun save() {
        // A copy of the stored set is changed and put back, so the editor sees a new value and writes it.
        val set = prefs.getStringSet(KEY_RATE_APPS, mutableSetOf())!!.toMutableSet()
        val packageName = action.id?.takeIf { it.isNotEmpty() } ?: ForceActions.packageId
        if (!set.contains(packageName)) {
            set.add(packageName)
            prefs.put(KEY_RATE_APPS, set)
        }
    }
}
