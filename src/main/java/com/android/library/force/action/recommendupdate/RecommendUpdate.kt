/*
 * Recommendation variant of UpdateAction that sets isRecommend, formats its title with
 * action.lastVersion and uses a fixed subtitle, keeping the inherited update behaviour.
 */
package com.android.library.force.action.recommendupdate

import android.content.Context
import com.android.library.force.action.R
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.update.UpdateAction

class RecommendUpdate(context: Context, action: ForceActionModel) : UpdateAction(context, action) {

    override var isRecommend = true
    override fun getTitle(): String = context.getString(R.string.text_recommend_update_title, action.lastVersion)
    override fun getSubTitle(): String = context.getString(R.string.text_recommend_update_subtitle)
}
