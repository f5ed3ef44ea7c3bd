/*
 * Recommendation variant of InstallAction that sets isRecommend, shows no title, and builds its
 * subtitle from a string resource with action.title inserted.
 */
package com.android.library.force.action.recommendinstall

import android.content.Context
import com.android.library.force.action.R
import com.android.library.force.action.install.InstallAction
import com.android.library.force.action.models.ForceActionModel

class RecommendInstall(context: Context, action: ForceActionModel) : InstallAction(context, action) {

    override var isRecommend = true

    override fun getTitle(): String? = null

    override fun getSubTitle() = context.getString(R.string.text_recommend_install_sub_title, action.title)
}
