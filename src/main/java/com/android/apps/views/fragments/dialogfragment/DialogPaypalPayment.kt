/*
 * Shows a dialog that cannot be cancelled and offers two pro-version purchases, one year and
 * forever, paid through IAPClient. onViewCreated gets the client, app name and location. When the
 * configured paypalPrice list has more than two entries, it fills in the price labels and wires
 * the two cards in eventListener. A successful purchase reports its details through
 * Slack.sendMessage and stores PRO_VERSION = 1, while a failed one brings MainActivity to the
 * front. Either way the dialog then dismisses. show is overridden to add the fragment in a
 * transaction that may commit after state is saved.
 */
package com.android.apps.views.fragments.dialogfragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.android.apps.R
import com.android.apps.extensions.Slack
import com.android.apps.repository.config.ConfigRepository
import com.android.apps.repository.location.LocationRepository
import com.android.apps.utils.prefs.Preferences
import com.android.apps.utils.prefs.put
import com.android.apps.views.activities.main.MainActivity
import com.apps.android.library.iab.client.IAPClient

class DialogPaypalPayment : DialogFragment() {
    /**
     * Set in onViewCreated, so eventListener must run after it.
     */
    private lateinit var iapClient: IAPClient
    val configRepository: ConfigRepository by lazy { ConfigRepository.getInstance() }
    /**
     * Filled in onViewCreated together with location and sent with each successful purchase
     * report.
     */
    private var appName = ""
    private var location = ""

    private fun eventListener() {
        context?.let {
            requireView().findViewById<CardView>(R.id.block_year).setOnClickListener {
                // The year plan uses price index 1. The price string is parsed to a Float for the
                // purchase but passed unchanged to the report.
                iapClient.launchPurchaseFlow(configRepository.iAPProVersionSKU, "Pro Version - 1 Year", configRepository.paypalPrice[1].toFloat(), requireContext(), object : IAPClient.OnIAPResultListener {
                    override fun onResult(isSuccess: Boolean) {
                        if (isSuccess) {
                            Slack.sendMessage(price = configRepository.paypalPrice[1], "Pro Version - 1 Year", configRepository.iAPProVersionSKU, appName, ConfigRepository.PaymentMethod.PAYPAL, location, iapClient.getEmail() ?: "")
                            Preferences.default.put("PRO_VERSION", 1)
                        } else {
                            // REORDER_TO_FRONT brings an existing MainActivity forward instead of
                            // stacking a new one.
                            context?.startActivity(Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                        }
                        dismiss()
                    }
                })
            }

            requireView().findViewById<CardView>(R.id.block_forever).setOnClickListener {
                // The forever plan uses index 2 and the same SKU as the year plan; only the title
                // and the price differ.
                iapClient.launchPurchaseFlow(configRepository.iAPProVersionSKU, "Pro Version - Forever", configRepository.paypalPrice[2].toFloat(), requireContext(), object : IAPClient.OnIAPResultListener {
                    override fun onResult(isSuccess: Boolean) {
                        if (isSuccess) {
                            Slack.sendMessage(price = configRepository.paypalPrice[2], "Pro Version - Forever", configRepository.iAPProVersionSKU, appName, ConfigRepository.PaymentMethod.PAYPAL, location, iapClient.getEmail()
                                    ?: "")
                            Preferences.default.put("PRO_VERSION", 1)
                        } else {
                            context?.startActivity(Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                        }
                        dismiss()
                    }
                })
            }
        }
    }

    // Writes a private DialogFragment field through reflection.
    private fun setVariable(name: String, value: Any?) {
        // getDeclaredField only searches fields declared in DialogFragment itself, so an unknown
        // name throws NoSuchFieldException.
        val field = DialogFragment::class.java.getDeclaredField(name)
        field.isAccessible = true
        field.set(this, value)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Both the dialog and the fragment are made non-cancellable, so neither back presses nor
        // outside taps close it; only dismiss after a purchase result does.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        setCancelable(false)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_paypal_payment, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        context?.let {
            iapClient = IAPClient.getInstance(it)
            appName = getString(R.string.app_name)
            location = LocationRepository.getInstance(it).location
            // Both blocks read prices [1] and [2], so they are shown and bound only when the list holds them.
            if ((configRepository.paypalPrice?.size ?: 0) > 2) {
                // With paypalPrice ["0.99", "4.99", "19.99"], this label reads 4.99$ followed by
                // the year text, and the next one reads 19.99$ followed by the forever text.
                requireView().findViewById<TextView>(R.id.year).text = "${configRepository.paypalPrice[1].toFloat()}$ / ${getString(R.string.text_year)}"
                requireView().findViewById<TextView>(R.id.forever).text = "${configRepository.paypalPrice[2].toFloat()}$ / ${getString(R.string.text_forever)}"
                eventListener()
            }
        }
    }

    // Shows the dialog with a state-loss-tolerant commit.
    override fun show(manager: FragmentManager, tag: String?) {
        // These are the same two flags that DialogFragment's own show updates before it adds the
        // fragment.
        setVariable("mDismissed", false)
        setVariable("mShownByMe", true)
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // commitAllowingStateLoss does not throw when called after onSaveInstanceState, but the
        // add can be lost if that saved state is later restored.
        ft.commitAllowingStateLoss()
    }
}
