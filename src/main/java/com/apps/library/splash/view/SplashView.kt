/*
 * A splash screen frame that inflates its layout, rounds the icon's corners and starts an endless
 * blinking-dots animation when it is built. showBottomLayout lifts the content above a bottom
 * frame and reveals the skip button. It then starts a countdown of skipTime milliseconds, and skip
 * presses reach onSkipButtonPressed only after that countdown finishes. setSkipTimeDelay must be
 * called before showBottomLayout to take effect. showCaptchaView overlays a captcha once per
 * stored preference, unless forced, and calls onClose either after a successful solve or straight
 * away.
 */
package com.apps.library.splash.view

import android.animation.LayoutTransition
import android.animation.ObjectAnimator
import android.content.Context
import android.content.SharedPreferences
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.apps.library.splash.R
import com.apps.library.splash.captcha.CaptchaView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily

class SplashView : FrameLayout {

  companion object {
    private const val PREFS_NAME = "prefs_splash"
    private const val DEFAULT_SKIP_TIME_DELAY = 5_000L
  }

  /**
   * Created lazily on the first showCaptchaView call and reused, so removeView later removes the
   * same instance that was added.
   */
  private val captchaView by lazy { CaptchaView(context) }
  private var onSkipButtonPressed: (() -> Unit)? = null
  private var countdownTimer: CountDownTimer? = null
  private var skipTime: Long = DEFAULT_SKIP_TIME_DELAY
  /**
   * Set only by the countdown's onFinish and never reset. A second showBottomLayout call therefore
   * leaves skip already enabled.
   */
  private var isSkipTimeCompleted: Boolean = false

  /**
   * All three constructors run the same setup, so a change to one must be repeated in the others.
   */
  constructor(context: Context) : super(context) {
    View.inflate(getContext(), R.layout.view_native_splash, this)
    val constraintLayout = findViewById<ConstraintLayout>(R.id.constraint_layout)
    // CHANGING also animates bound changes of existing children, not just adds and removes, so
    // re-anchoring the wrapper in showBottomLayout animates.
    constraintLayout.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    findViewById<TextView>(R.id.button_skip).setOnClickListener {
      // A press is ignored unless the button is visible and the countdown has finished.
      if (it.visibility == VISIBLE && isSkipTimeCompleted) {
        onSkipButtonPressed?.invoke()
      }
    }
    // getDimension returns the dimension already converted to pixels.
    val cornerRadius: Float = resources.getDimension(R.dimen.corner_radius)
    findViewById<ShapeableImageView>(R.id.image_icon).shapeAppearanceModel =
        findViewById<ShapeableImageView>(R.id.image_icon).shapeAppearanceModel.toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
            .build()
    startThreeDotAnimation()
  }

  constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
    View.inflate(getContext(), R.layout.view_native_splash, this)
    val constraintLayout = findViewById<ConstraintLayout>(R.id.constraint_layout)
    constraintLayout.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    findViewById<TextView>(R.id.button_skip).setOnClickListener {
      if (it.visibility == VISIBLE && isSkipTimeCompleted) {
        onSkipButtonPressed?.invoke()
      }
    }
    val cornerRadius: Float = resources.getDimension(R.dimen.corner_radius)
    findViewById<ShapeableImageView>(R.id.image_icon).shapeAppearanceModel =
        findViewById<ShapeableImageView>(R.id.image_icon).shapeAppearanceModel.toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
            .build()
    startThreeDotAnimation()
  }

  constructor(context: Context, attributeSet: AttributeSet, defStyleInt: Int) : super(
      context, attributeSet,
      defStyleInt) {
    View.inflate(getContext(), R.layout.view_native_splash, this)
    val constraintLayout = findViewById<ConstraintLayout>(R.id.constraint_layout)
    constraintLayout.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
    findViewById<TextView>(R.id.button_skip).setOnClickListener {
      if (it.visibility == VISIBLE && isSkipTimeCompleted) {
        onSkipButtonPressed?.invoke()
      }
    }
    val cornerRadius: Float = resources.getDimension(R.dimen.corner_radius)
    findViewById<ShapeableImageView>(R.id.image_icon).shapeAppearanceModel =
        findViewById<ShapeableImageView>(R.id.image_icon).shapeAppearanceModel.toBuilder()
            .setAllCorners(CornerFamily.ROUNDED, cornerRadius)
            .build()
    startThreeDotAnimation()
  }

  private fun startSkipCountdown() {
    // Cancelling any earlier timer keeps a single countdown writing to the button.
    countdownTimer?.cancel()
    countdownTimer = null
    countdownTimer = object : CountDownTimer(skipTime, 1_000) {
      override fun onTick(millisUntilFinished: Long) {
        val formattedText =
            context.getString(R.string.skip) + " (${(millisUntilFinished / 1_000)})"
        val buttonSkip = findViewById<TextView>(R.id.button_skip)
        buttonSkip?.let {
          it.text = formattedText
        }
      }

      // Restores the plain label and unlocks the skip press in the click listener.
      override fun onFinish() {
        val buttonSkip = findViewById<TextView>(R.id.button_skip)
        buttonSkip?.let {
          it.text = context.getString(R.string.skip)
        }
        isSkipTimeCompleted = true
      }
    }
    countdownTimer?.start()
  }

  private fun startThreeDotAnimation() {
    // The alpha fades from 1 to 0 in 400 ms and then reverses, so each blink takes 800 ms and
    // repeats forever.
    val animation = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.text_three_dot), "alpha",
        1f, 0f)
    animation.repeatMode = ObjectAnimator.REVERSE
    animation.repeatCount = ObjectAnimator.INFINITE
    animation.duration = 400
    animation.start()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Stops ticks from updating a view that has left the window.
    countdownTimer?.cancel()
  }

  fun replaceViewToBottomLayout(view: View) {
    // Clearing first keeps at most one child in the bottom frame.
    findViewById<FrameLayout>(R.id.frame_bottom_view).removeAllViews()
    findViewById<FrameLayout>(R.id.frame_bottom_view).addView(view)
  }

  fun setContentText(text: String) {
    findViewById<TextView>(R.id.text_content)?.let {
      it.text = text
    }
  }

  fun setContentTextColor(color: Int) {
    findViewById<TextView>(R.id.text_content)?.let {
      it.setTextColor(color)
    }
    findViewById<TextView>(R.id.text_three_dot)?.let {
      it.setTextColor(color)
    }
  }

  fun setImageIcon(@DrawableRes imageRes: Int) {
    findViewById<ShapeableImageView>(R.id.image_icon).apply {
      setImageResource(imageRes)
    }
  }

  /**
   * Replaces any earlier action. Only the latest action runs.
   */
  fun setOnSkipButtonPressed(action: () -> Unit) {
    onSkipButtonPressed = action
  }

  fun setRootViewBackgroundColor(color: Int) {
    findViewById<ConstraintLayout>(R.id.constraint_layout)?.let {
      it.setBackgroundColor(color)
    }
  }

  /**
   * This value is read only when startSkipCountdown builds its timer, so later calls do not change
   * a running countdown.
   */
  fun setSkipTimeDelay(time: Long) {
    skipTime = time
  }

  fun showBottomLayout() {
    val wrapperView = findViewById<FrameLayout>(R.id.frame_wrapper)
    // Swaps the bottom constraint from the parent to the top of frame_bottom_view.
    val params = wrapperView.layoutParams as ConstraintLayout.LayoutParams
    // UNSET detaches the bottom edge from the parent so the wrapper can sit above the bottom
    // frame instead.
    params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
    params.bottomToTop = R.id.frame_bottom_view
    // Reassigning the params triggers a new layout, which the CHANGING transition animates.
    wrapperView.layoutParams = params
    findViewById<TextView>(R.id.button_skip).apply {
      visibility = VISIBLE
    }
    startSkipCountdown()
  }

  fun showCaptchaView(
    onClose: () -> Unit,
    removeAfterClose: Boolean = true,
    force: Boolean = false,
    @ColorInt backgroundColor: Int = -1,
  ) {
    // The "captcha" flag is written only after a successful solve, so closing the screen without
    // solving shows the captcha again next time.
    val sharedPref: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE)
    // The captcha is shown only once unless forced.
    if (sharedPref.getBoolean("captcha", false).not() || force) {
      captchaView.setBackgroundColor(backgroundColor)
      captchaView.registerOnSuccessListener {
        with(sharedPref.edit()) {
          putBoolean("captcha", true)
          // apply writes asynchronously, and the in-memory value is updated at once for the next
          // read.
          apply()
        }
        // With removeAfterClose false, the captcha stays attached above the other children after
        // onClose runs.
        if (removeAfterClose) {
          removeView(captchaView)
        }
        onClose()
      }
      addView(captchaView)
    } else {
      // When no captcha is needed, onClose runs synchronously inside this call.
      onClose()
    }
  }

}
