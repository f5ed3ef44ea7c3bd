/*
 * Shows one ForceActionModel as a non-cancelable dialog. show packs the model into arguments and
 * holds the listener; onViewCreated picks the matching BaseAction and fills in titles, buttons and
 * shared colors; the button handlers run the action and report through the listener. Every
 * completion or refusal increments the stored open count before dismissing. For install-type
 * actions, onStart rechecks isPassed each time the dialog starts again, so the dialog closes
 * itself once the check passes. isStopping, toggled by onStart and onStop, stops late action
 * callbacks from closing the dialog while it is stopped.
 */
package com.android.library.force.action.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.annotation.Nullable
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.android.library.force.action.BaseAction
import com.android.library.force.action.ForceActions
import com.android.library.force.action.ForceActions.Companion.KEY_FORCE_ACTION_MODEL
import com.android.library.force.action.ForceActions.ForceActionsListener
import com.android.library.force.action.R
import com.android.library.force.action.install.InstallAction
import com.android.library.force.action.models.ForceActionModel
import com.android.library.force.action.rate.RateAction
import com.android.library.force.action.recommendinstall.RecommendInstall
import com.android.library.force.action.recommendrate.RecommendRate
import com.android.library.force.action.recommendupdate.RecommendUpdate
import com.android.library.force.action.subsribe.SubscribeAction
import com.android.library.force.action.update.UpdateAction
import com.android.library.force.action.utils.ForceActionsUtils

class ForceActionDialog : DialogFragment() {

    lateinit var forceActionModel: ForceActionModel
    lateinit var action: BaseAction
    /**
     * True between onStop and the next onStart, and read by the single-button done callback.
     */
    private var isStopping = false
    /**
     * Set by show as a plain field rather than through arguments; every use is null-tolerant.
     */
    var listener: ForceActionsListener? = null

    private val utils: ForceActionsUtils by lazy {
        ForceActionsUtils(requireContext())
    }


    @Nullable
    override fun onCreateView(
        @NonNull inflater: LayoutInflater, @Nullable container: ViewGroup?,
        @Nullable savedInstanceState: Bundle?
    ): View? {
        // The title feature must be requested before content is added, hence before inflating; the
        // layout supplies its own title view.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.layout_action_dialog, container, false)
    }


    override fun onStart() {
        super.onStart()
        isStopping = false
        // Only install-type actions are rechecked here. For them, a passed check on restart, for
        // example after leaving to install, completes the dialog just as the button would.
        if (forceActionModel.getActionType() != ForceActionModel.ForceActionType.INSTALL && forceActionModel.getActionType() != ForceActionModel.ForceActionType.RECOMMEND_INSTALL) {
            return
        }
        if (action.isPassed()) {
            utils.increaseOpenCount()
            listener?.onDone(forceActionModel)
            dismiss()
        }
    }

    override fun onStop() {
        super.onStop()
        isStopping = true
    }


    override fun onViewCreated(@NonNull view: View, @Nullable savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCancelable(false)
        // Requires the model that show puts into arguments; if it is missing, this throws.
        forceActionModel = arguments?.getParcelable<ForceActionModel>(KEY_FORCE_ACTION_MODEL)!!

        action = when (forceActionModel.getActionType()) {
            ForceActionModel.ForceActionType.RATE -> {
                RateAction(requireContext(), forceActionModel)
            }
            ForceActionModel.ForceActionType.INSTALL -> {
                InstallAction(requireContext(), forceActionModel)
            }
            ForceActionModel.ForceActionType.SUBSCRIBE_YOUTUBE -> {
                SubscribeAction(requireContext(), forceActionModel)
            }
            ForceActionModel.ForceActionType.RECOMMEND_INSTALL -> {
                RecommendInstall(requireContext(), forceActionModel)
            }
            ForceActionModel.ForceActionType.RECOMMEND_RATE -> {
                RecommendRate(requireContext(), forceActionModel)
            }
            ForceActionModel.ForceActionType.UPDATE -> {
                UpdateAction(requireContext(), forceActionModel)
            }
            ForceActionModel.ForceActionType.RECOMMEND_UPDATE -> {
                RecommendUpdate(requireContext(), forceActionModel)
            }
            else -> {
                return
            }
        }

        var title = action.getTitle()

        // The title view is shown only for a non-null title, and the subtitle then gets 12 pixels
        // of top padding to separate the two.
        if (title != null) {
            requireView().findViewById<TextView>(R.id.text_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.text_title).text = title
            requireView().findViewById<TextView>(R.id.text_sub_title).setPadding(0, 12, 0, 0)
        }

        requireView().findViewById<TextView>(R.id.text_sub_title).text = action.getSubTitle()

        // Recommend actions get a yes/no pair, while the others get a single button labeled by the
        // action.
        if (action.isRecommend) {
            requireView().findViewById<TextView>(R.id.button_action).text =
                context?.getString(R.string.yes)
            requireView().findViewById<View>(R.id.button_cancel).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.button_cancel).text =
                context?.getString(R.string.no)
            requireView().findViewById<TextView>(R.id.button_cancel).setOnClickListener {
                utils.increaseOpenCount()
                dismiss()
                listener?.onCancel(forceActionModel)
            }

            // A true from onBeforeAction vetoes the action and leaves the dialog open. Otherwise
            // the dialog closes and onDone fires without waiting for the action, whose callback is
            // empty.
            requireView().findViewById<TextView>(R.id.button_action).setOnClickListener {
                if (listener?.onBeforeAction(forceActionModel) == true)
                    return@setOnClickListener
                utils.increaseOpenCount()
                dismiss()
                action.doAction {}
                listener?.onDone(forceActionModel)
            }
        } else {
            requireView().findViewById<TextView>(R.id.button_action).text =
                action.getButtonText()
            requireView().findViewById<TextView>(R.id.button_action).setOnClickListener {
                if (listener?.onBeforeAction(forceActionModel) == true)
                    return@setOnClickListener
                // Completion waits for the action's callback. If that callback arrives while the
                // fragment is stopped, the dialog stays open and nothing is counted.
                action.doAction {
                    if (!isStopping) {
                        utils.increaseOpenCount()
                        dismiss()
                        listener?.onDone(forceActionModel)
                    }
                }
            }
        }

        // The companion colors are shared across the process, so setting one styles every later
        // dialog; null keeps the layout's own colors.
        if (colorTitle != null) {
            requireView().findViewById<TextView>(R.id.text_title).setTextColor(colorTitle!!)
        }

        if (colorBackground != null) {
            requireView().findViewById<LinearLayout>(R.id.layout_force_action_dialog)
                .setBackgroundColor(colorBackground!!)
        }

        if (colorButton != null) {
            requireView().findViewById<TextView>(R.id.button_action).setTextColor(colorButton!!)
            requireView().findViewById<TextView>(R.id.button_cancel).setTextColor(colorButton!!)
        }
    }

    companion object {

        var colorTitle: Int? = null

        var colorBackground: Int? = null

        var colorButton: Int? = null

        fun show(
            @NonNull fragmentManager: FragmentManager,
            @NonNull forceActionModel: ForceActionModel,
            listener: ForceActionsListener?
        ) {
            // Only the model travels in the arguments bundle; the listener is assigned directly on
            // the new instance.
            val args = bundleOf(KEY_FORCE_ACTION_MODEL to forceActionModel)
            ForceActionDialog().apply {
                arguments = args
                this.listener = listener
            }.show(fragmentManager, ForceActionDialog::class.java.name)
        }
    }
}
