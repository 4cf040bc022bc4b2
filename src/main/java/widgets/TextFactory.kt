/*
 * Wraps FormViews.createTextView, turning a Kotlin click lambda into a listener and optionally
 * bolding the returned view.
 */
package widgets

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ir.zallemex.supermarket.R

/**
 * FormViews.createTextView with a bold switch and a click lambda.
 */
object TextFactory {

    fun createTextView(
        activity: Activity,
        group: ViewGroup? = null,
        text: String = "",
        bold: Boolean = false,
        gravity: Int = 0,
        color: Int = R.color.text_dark,
        onClick: ((View) -> Unit)? = null
    ): TextView {
        val listener = if (onClick == null) null else View.OnClickListener { view -> onClick(view) }
        val txt = FormViews.createTextView(activity, group, text, color, gravity = gravity, listener = listener)
        // Bold is applied after creation, keeping whatever typeface FormViews set and only adding
        // the bold style.
        if (bold) txt.setTypeface(txt.typeface, Typeface.BOLD)
        return txt
    }
}
