/*
 * Recommendation variant of RateAction that sets isRecommend and uses recommend-specific title and
 * subtitle strings, while keeping the inherited review and store-fallback behaviour unchanged.
 */
package com.android.library.force.action.recommendrate

import android.content.Context
import com.android.library.force.action.R
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.rate.RateAction

class RecommendRate(context: Context, action: ForceActionModel) : RateAction(context, action) {
    override var isRecommend = true

    override fun getTitle(): String = context.getString(R.string.text_recommend_rate_title)
    override fun getSubTitle(): String = context.getString(R.string.text_recommend_rate_sub_title)
}
