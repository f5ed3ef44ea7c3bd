package com.apps.library.splash.captcha

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.apps.library.splash.R
import java.security.SecureRandom

/**
 * A captcha laid over the splash: it shows a random code that the user types back. Only an answer
 * equal to the shown code (letter case aside) calls the success listener; an empty or wrong answer
 * is refused with an error and a new code is drawn.
 */
class CaptchaView(context: Context) : FrameLayout(context) {

    private var onSuccess: SimpleAction? = null
    private var code = ""

    init {
        View.inflate(context, R.layout.view_captcha, this)
        // Takes the touches so that nothing under the captcha can be used before it is solved.
        isClickable = true
        findViewById<Button>(R.id.button_captcha_confirm).setOnClickListener { checkAnswer() }
        newCode()
    }

    fun registerOnSuccessListener(action: SimpleAction) {
        onSuccess = action
    }

    private fun newCode() {
        // Five draws from the 32 characters give 32^5 = 33,554,432 possible codes.
        code = (1..CODE_LENGTH).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        findViewById<TextView>(R.id.text_captcha_code).text = code
    }

    private fun checkAnswer() {
        val answer = findViewById<EditText>(R.id.edit_captcha_answer)
        // Spaces around the answer are trimmed. An empty answer never matches, since the code
        // always has five characters.
        if (answer.text.toString().trim().equals(code, ignoreCase = true)) {
            onSuccess?.invoke()
        } else {
            // A wrong answer is cleared and a new code is shown, so each code gets a single try.
            answer.text = null
            answer.error = context.getString(R.string.text_captcha_wrong)
            newCode()
        }
    }

    private companion object {
        /** Letters and digits that cannot be taken for one another (no 0/O, 1/I). */
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val CODE_LENGTH = 5
        /**
         * SecureRandom, so a code cannot be worked out from the codes shown before it.
         */
        val random = SecureRandom()
    }
}
