package tools.calculator.calcdialog

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Erase key of the calculator: a click erases one character, a long press erases everything.
 */
class CalcEraseButton(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    interface EraseListener {
        fun onErase()
        fun onEraseAll()
    }

    fun setOnEraseListener(listener: EraseListener?) {
        setOnClickListener { listener?.onErase() }
        setOnLongClickListener {
            listener?.onEraseAll()
            listener != null
        }
    }
}
