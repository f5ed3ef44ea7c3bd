/*
 * Shows a payment web page in a bottom sheet and reports the outcome to an
 * OnPaymentResultListener. The companion show fills the fields and adds the fragment. On show,
 * onCreateDialog sizes the sheet and starts keyboard handling. onActivityCreated then sets up the
 * WebView, locks dragging and loads a URL built from the fields. Reaching the success or failed
 * URL, the close button, or back with no history ends the sheet and calls the listener.
 */
package com.apps.android.library.iab.view

import android.annotation.TargetApi
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.apps.android.library.iab.R
import com.apps.android.library.iab.client.IAPClient
import com.apps.android.library.iab.utils.KeyboardUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.net.URLEncoder

class PaymentBottomSheetDialogFragment : BottomSheetDialogFragment() {

	/**
	 * Set only by the companion show before the fragment is added; onActivityCreated reads the
	 * other fields once, when it builds the URL.
	 */
	private var listener: OnPaymentResultListener? = null
	private var email: String = ""
	private var productId: String = ""
	private var productName: String = ""
	private var price: Float = -1f

	/**
	 * Each optional part is added only when set, so an empty id or name, or a negative price, is
	 * left out. With "p1", "Gold pack" and 2.5 the URL ends in
	 * &productId=p1&productName=Gold+pack&price=2.5, since only the name goes through URLEncoder.
	 */
	private fun buildPaymentUrl(
		email: String, productId: String = "", productName: String = "", price: Float = -1f
	): String {
		var url = "${getString(R.string.base_uri)}${getString(R.string.payment_uri_part, email)}"
		if (productId.isNotEmpty()) {
			url += "&productId=$productId"
		}
		if (productName.isNotEmpty()) {
			url += "&productName=${URLEncoder.encode(productName, "UTF-8")}"
		}
		if (price >= 0) {
			url += "&price=$price"
		}
		return url
	}

	private fun buildPaymentSuccessUrl() =
		"${getString(R.string.base_uri)}${getString(R.string.payment_success_uri_part)}"

	private fun buildPaymentFailedUrl() =
		"${getString(R.string.base_uri)}${getString(R.string.payment_failed_uri_part)}"

	private fun collapseDialog() {
		(dialog as? BottomSheetDialog)?.behavior?.apply {
			state = BottomSheetBehavior.STATE_COLLAPSED
		}
	}

	private fun expandDialog() {
		(dialog as? BottomSheetDialog)?.behavior?.apply {
			state = BottomSheetBehavior.STATE_EXPANDED
		}
	}

	/**
	 * Returns true only when the URL equals the success or failed URL exactly, which stops the
	 * WebView from loading it. Any other URL, including one with extra query text, returns false
	 * and loads normally. An exception, such as from getString while detached, also returns false.
	 */
	private fun handlePaymentResult(url: String): Boolean {
		try {
			when (url) {
				buildPaymentSuccessUrl() -> {
					dismiss()
					listener?.onSuccess()
				}
				buildPaymentFailedUrl() -> {
					dismiss()
					listener?.onFailed()
				}
				else -> {
					return false
				}
			}
			return true
		} catch (e: Exception) {
			return false
		}
	}

	/**
	 * Steps back through the WebView history first, and closes the sheet as a failure only when
	 * there is no page to return to.
	 */
	private fun onBackPressed() {
		if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
			requireView().findViewById<WebView>(R.id.web_view).goBack()
		} else {
			listener?.onFailed()
			dismiss()
		}
	}

	@Suppress("SameParameterValue")
	private fun setVariable(name: String, value: Any?) {
		val field = DialogFragment::class.java.getDeclaredField(name)
		field.isAccessible = true
		field.set(this, value)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		requireView().findViewById<WebView>(R.id.web_view).apply {
			settings.domStorageEnabled = true
			settings.javaScriptEnabled = true
			settings.setAppCacheEnabled(true)

			webViewClient = object : WebViewClient() {

				override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
					return handlePaymentResult(url)
				}

				override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
					// shouldInterceptRequest runs off the UI thread, so the check is posted to the
					// view. Any request whose URL contains /checkout/orders expands the sheet.
					this@apply.post(object : Runnable {
						override fun run() {
							if (url.contains("/checkout/orders")) {
								expandDialog()
							}
						}
					})
					return super.shouldInterceptRequest(view, url)
				}

				@RequiresApi(21)
				override fun shouldOverrideUrlLoading(
					view: WebView, request: WebResourceRequest
				): Boolean {
					return handlePaymentResult(request.url.toString())
				}

				@RequiresApi(21)
				override fun shouldInterceptRequest(
					view: WebView, request: WebResourceRequest
				): WebResourceResponse? {
					this@apply.post(object : Runnable {
						override fun run() {
							// Unlike the older overload, this checks the URL the WebView shows
							// when the post runs, not the intercepted request's URL.
							if (this@apply.url!!.contains("/checkout/orders")) {
								expandDialog()
							}
						}
					})
					return super.shouldInterceptRequest(view, request)
				}

				override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
					super.onPageStarted(view, url, favicon)
					requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility =
						View.VISIBLE
				}

				override fun onPageFinished(view: WebView?, url: String?) {
					super.onPageFinished(view, url)
					requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility =
						View.GONE
				}

				override fun onReceivedError(
					view: WebView?, errorCode: Int, description: String?, failingUrl: String?
				) {
					// Every reported load error replaces the page with the bundled error page.
					view?.loadUrl("file:///android_asset/error404.html");
				}

				@TargetApi(Build.VERSION_CODES.M)
				override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError) {
					// Redirect to deprecated method, so you can use it in all SDK versions
					onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
				}
			}

			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					val cookieManager = CookieManager.getInstance()
					cookieManager.setAcceptThirdPartyCookies(this, true)
				}
			} catch (e: Exception) {
				Log.e("IAP", "Failed to set cookies", e)
			}
		}

		collapseDialog()

		(dialog as? BottomSheetDialog)?.behavior?.apply {

			addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

				// Starts from the state at registration, just after collapseDialog, and remembers
				// only the expanded and collapsed states.
				private var previousState = this@apply.state

				override fun onStateChanged(bottomSheet: View, newState: Int) {
					// A user drag is undone by restoring the last settled state, so a collapsed
					// sheet that is dragged snaps back to collapsed. Code that sets EXPANDED
					// through expandDialog still gets through.
					if (newState == BottomSheetBehavior.STATE_DRAGGING) {
						state = previousState
					} else if (newState == BottomSheetBehavior.STATE_EXPANDED || newState ==
						BottomSheetBehavior.STATE_COLLAPSED
					) {
						previousState = newState
					}
				}

				override fun onSlide(bottomSheet: View, slideOffset: Float) {

				}
			})
		}

		var url = buildPaymentUrl(email, productId, productName, price)
		if (IAPClient.countryCode.isNotEmpty()) {
			url += "&countryCode=${IAPClient.countryCode}"
		}
		// A non-empty IAPClient.packageId wins over the host app's package name. If both are
		// empty, appPackageId is left out.
		val packageId =
			if (IAPClient.packageId.isNotEmpty()) IAPClient.packageId else context?.packageName ?: ""
		url = if (packageId.isNotEmpty()) "$url&appPackageId=$packageId" else url
		requireView().findViewById<WebView>(R.id.web_view).loadUrl(url)
		requireView().findViewById<ImageView>(R.id.image_button_close)
			.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					dismiss()
					listener?.onFailed()
				}
			})
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val dialog = object : BottomSheetDialog(requireContext(), theme) {
			override fun onBackPressed() {
				this@PaymentBottomSheetDialogFragment.onBackPressed()
			}
		}
		dialog.setOnShowListener(object : DialogInterface.OnShowListener {
			override fun onShow(dialogInterface: DialogInterface?) {
				// Created only once the dialog is shown, so the fragment's view and the activity's
				// window exist. It removes its own listener when the view detaches.
				KeyboardUtils(activity, view)
				val bottomSheet = (dialogInterface as BottomSheetDialog).findViewById<View>(
					R.id.design_bottom_sheet
				)
				if (bottomSheet != null) {
					// The sheet fills the screen height and peeks at the full display height, and
					// it cannot be swiped away.
					bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
					val behavior = BottomSheetBehavior.from(bottomSheet)
					behavior?.apply {
						peekHeight = Resources.getSystem().displayMetrics.heightPixels
						isHideable = false
						bottomSheet.requestLayout()
					}
				}
			}
		})
		return dialog
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.dialog_payment, container, false)
		// The window does not resize for the keyboard, so KeyboardUtils pads the view instead.
		dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
		return view
	}

	override fun show(manager: FragmentManager, tag: String?) {
		// DialogFragment's private state is set via reflection so the state-loss-tolerant commit can be used
		setVariable("mDismissed", false)
		setVariable("mShownByMe", true)
		// With commitAllowingStateLoss, showing the sheet after the host has saved its state does
		// not throw, where a plain commit would.
		val ft = manager.beginTransaction()
		ft.add(this, tag)
		ft.commitAllowingStateLoss()
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	interface OnPaymentResultListener {
		fun onSuccess()
		fun onFailed()
	}

	companion object {
		fun show(
			email: String,
			productId: String = "",
			productName: String = "",
			price: Float = -1f,
			fragmentManager: FragmentManager,
			listener: OnPaymentResultListener
		) {
			// The values are kept in plain fields, not in the fragment's arguments, and the
			// fragment's class name is used as the tag.
			PaymentBottomSheetDialogFragment().apply {
				this.email = email
				this.productId = productId
				this.productName = productName
				this.price = price
				this.listener = listener
				show(fragmentManager, PaymentBottomSheetDialogFragment::class.java.name)
			}
		}
	}
}
