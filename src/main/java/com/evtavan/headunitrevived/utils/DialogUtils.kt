/*
 * Builds and shows a themed alert dialog with one text field and passes the chosen value to a
 * callback. The plain variant calls the message variant with no message. OK sends the trimmed
 * text, Reset sends an empty string, and Cancel calls nothing.
 */
package com.evtavan.headunitrevived.utils

import android.content.Context
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evtavan.headunitrevived.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object DialogUtils {

    fun showTextInputDialog(
        context: Context,
        titleResId: Int,
        currentValue: String?,
        onResult: (String) -> Unit
    ) {
        showTextInputDialogWithMessage(context, titleResId, null, currentValue, onResult)
    }

    fun showTextInputDialogWithMessage(
        context: Context,
        titleResId: Int,
        messageResId: Int?,
        currentValue: String?,
        onResult: (String) -> Unit
    ) {
        val builder = MaterialAlertDialogBuilder(context, R.style.DarkAlertDialog)
        // Views are created with the builder's themed context so they take on the dialog style.
        val dialogContext = builder.context

        // Theme ink color
        val ink = ContextCompat.getColor(dialogContext, R.color.tm_ink)

        val container = LinearLayout(dialogContext).apply {
            orientation = LinearLayout.VERTICAL
            // These are raw pixel values, because setPadding takes pixels, so the spacing does not
            // scale with screen density.
            val padding = 48
            setPadding(padding, 16, padding, 0)
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        if (messageResId != null) {
            val messageText = TextView(dialogContext).apply {
                setText(messageResId)
                setTextColor(ink)
                textSize = 13f
                setPadding(0, 0, 0, 24)
            }
            container.addView(messageText)
        }

        val editText = EditText(dialogContext).apply {
            setText(currentValue)
            // Puts the cursor after the existing text, so a value of "abc" places it at 3.
            setSelection(text.length)

            // Text and hint use the ink color
            setTextColor(ink)
            setHintTextColor(ink)
        }
        container.addView(editText)

        builder.apply {
            setTitle(titleResId)
            setView(container)
            setPositiveButton(android.R.string.ok) { _, _ ->
                val result = editText.text.toString().trim()
                onResult(result)
            }
            setNeutralButton(R.string.reset) { _, _ ->
                onResult("")
            }
            // Passing no listener means onResult is never called and the dialog simply closes.
            setNegativeButton(android.R.string.cancel, null)
        }

        val dialog = builder.create()
        // Let the dialog take focus and show the soft keyboard
        dialog.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        dialog.show()

        // Request focus after showing
        editText.requestFocus()
    }
}
