/*
 * Asks for a chapter number and passes it to the host's GotoPostion as long as it does not exceed
 * maxChapter. The confirm button and the Enter key both go through eventInputPosition. That method
 * closes the dialog on empty input or after a successful jump, and keeps it open with a toast when
 * the number is too large.
 */
package com.apps.library.manga_reading_view.view.dialogfragment

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.apps.library.manga_reading_view.R

class GotoChapterDialog(private val maxChapter: Int, private val gotoPosition: GotoPostion) :
    DialogFragment() {

    private var input: Int = -1
    private fun eventInputPosition() {
        if(requireView().findViewById<EditText>(R.id.input_position).text.isNullOrEmpty()) dismiss()
        else {
            // Only the upper bound is checked: 0 or a negative number reaches onGoto, and text
            // that is not an integer (or too long for one) counts as a chapter that does not exist.
            input = requireView().findViewById<EditText>(R.id.input_position).text.toString().toIntOrNull() ?: Int.MAX_VALUE
            // With maxChapter 20, entering "25" or a non-number shows the toast and leaves the
            // dialog open, while "20" jumps.
            if (input > maxChapter) {
                Toast.makeText(context, getString(R.string.text_chapter_not_exists), Toast.LENGTH_SHORT).show()
            } else{
                gotoPosition.onGoto(input)
                dismiss()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_goto_chapter_submodule, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.confirm_goto).setOnClickListener {
            eventInputPosition()
        }

        requireView().findViewById<EditText>(R.id.input_position).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    eventInputPosition()
                }
            }
            // Returning false leaves the key event unconsumed, so the field still gets its default
            // handling.
            return@setOnKeyListener false
        }

    }

    interface GotoPostion {
        fun onGoto(postion: Int)
    }
}
