// Stand-in for AutoLinkTextView (io.github.armcha:AutoLinkTextView), which is not served: a
// TextView that finds the URLs in its text and makes them clickable, built on the repo's
// autolink package (AutoLinkItem, AutoLinkMode, AutoLinkMovement, AutoLinkSpan).
package io.github.armcha.autolink

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.TextView
import autolink.AutoLinkItem
import autolink.AutoLinkMode
import autolink.AutoLinkMovement
import autolink.AutoLinkSpan
import autolink.AutoLinkUrlMode

val MODE_URL: AutoLinkMode = AutoLinkUrlMode

class AutoLinkTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : TextView(context, attrs, defStyleAttr) {

    // TextView's constructor calls setText before these are initialised, so they may still be null there.
    private var modes: MutableSet<AutoLinkMode>? = mutableSetOf()
    private var onClick: ((AutoLinkItem) -> Unit)? = null
    private var urlModeColor = Color.BLUE
    private var pressedColor = Color.GRAY

    init {
        highlightColor = Color.TRANSPARENT
        movementMethod = AutoLinkMovement()
    }

    fun addAutoLinkMode(vararg modes: AutoLinkMode) {
        this.modes?.addAll(modes)
    }

    fun setUrlModeColor(color: Int) {
        urlModeColor = color
    }

    /** Colour of a link while it is pressed. */
    fun setSelectedStateColor(color: Int) {
        pressedColor = color
    }

    fun onAutoLinkClick(body: (AutoLinkItem) -> Unit) {
        onClick = body
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        if (text.isNullOrEmpty() || modes?.contains(MODE_URL) != true) {
            super.setText(text, type)
            return
        }
        val spannable = SpannableString(text)
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            val item = AutoLinkItem(matcher.start(), matcher.end(), matcher.group(), matcher.group(), MODE_URL)
            val span = object : AutoLinkSpan(urlModeColor, pressedColor) {
                override fun onClick(widget: View) {
                    onClick?.invoke(item)
                }
            }
            spannable.setSpan(span, item.startPoint, item.endPoint, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        super.setText(spannable, BufferType.SPANNABLE)
    }
}
