package app.media

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

/**
 * Small input helpers: showing the keyboard for a field, and bank card numbers written in groups of
 * four digits ("6037-9911-2345-6789").
 */
object InputHelper {

    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        editText.post {
            val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /** Shows the card number of a read-only view in groups of four. */
    fun formatCardNumber(textView: TextView) {
        textView.text = groupCardDigits(textView.text.toString())
    }

    /** Keeps a card-number field to 16 digits, regrouped in fours as the user types. */
    fun setupCardNumberInput(editText: EditText) {
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        editText.filters = arrayOf(InputFilter.LengthFilter(19))
        editText.keyListener = android.text.method.DigitsKeyListener.getInstance("0123456789-")
        editText.addTextChangedListener(object : TextWatcher {
            private var editing = false
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (editing) return
                val grouped = groupCardDigits(s.toString())
                if (grouped != s.toString()) {
                    editing = true
                    s.replace(0, s.length, grouped)
                    editing = false
                }
            }
        })
    }

    private fun groupCardDigits(text: String): String {
        val digits = text.filter { it.isDigit() }.take(16)
        return digits.chunked(4).joinToString("-")
    }
}
