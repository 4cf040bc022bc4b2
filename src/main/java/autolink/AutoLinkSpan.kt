/*
 * Clickable span that draws in a pressed color or a normal color, chosen by the flag that
 * setPressed sets, with no underline.
 */
package autolink

import android.text.TextPaint
import android.text.style.ClickableSpan

internal abstract class AutoLinkSpan(private val normalColor: Int, private val pressedColor: Int) : ClickableSpan() {
    private var pressed = false

    fun setPressed(pressed: Boolean) {
        this.pressed = pressed
    }

    override fun updateDrawState(drawState: TextPaint) {
        super.updateDrawState(drawState)
        val color = if (pressed) pressedColor else normalColor
        drawState.isAntiAlias = true
        drawState.color = color
        drawState.isUnderlineText = false
        // A zero background color draws no highlight behind the link.
        drawState.bgColor = 0
    }

}
