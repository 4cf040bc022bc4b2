/*
 * Handles touches on a TextView's AutoLinkSpan ranges and tracks one pressed span across a
 * gesture. A down event hit-tests the touch point, marks that span pressed and selects its text. A
 * move that leaves the span clears the press and the selection. Any other action releases the
 * press and hands the event to LinkMovementMethod only if a span was still active. Every event is
 * reported as consumed.
 */
package autolink

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

class AutoLinkMovement : LinkMovementMethod() {
    /**
     * Span pressed by ACTION_DOWN; null after the finger leaves it or the gesture ends.
     */
    private var activeSpan: AutoLinkSpan? = null

    /**
     * Removes padding and adds scroll to turn view coordinates into layout coordinates, then
     * returns the first AutoLinkSpan covering the character at that point, or null.
     */
    private fun findClickableSpan(textView: TextView, spannable: Spannable, event: MotionEvent): AutoLinkSpan? {
        val x = event.x.toInt() - textView.totalPaddingLeft + textView.scrollX
        val y = event.y.toInt() - textView.totalPaddingTop + textView.scrollY
        val line = textView.layout.getLineForVertical(y)
        val offset = textView.layout.getOffsetForHorizontal(line, x.toFloat())
        val spans = spannable.getSpans(offset, offset, AutoLinkSpan::class.java)
        return spans.getOrNull(0)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                activeSpan = findClickableSpan(widget, buffer, event)
                if (activeSpan != null) {
                    activeSpan!!.setPressed(true)

                    Selection.setSelection(
                            buffer,
                            buffer.getSpanStart(activeSpan),
                            buffer.getSpanEnd(activeSpan))
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val currentSpan = findClickableSpan(widget, buffer, event)
                // Dropping the press here leaves activeSpan null, so a later ACTION_UP dispatches
                // no click.
                if (activeSpan != null && currentSpan != activeSpan) {
                    activeSpan!!.setPressed(false)
                    activeSpan = null
                    Selection.removeSelection(buffer)
                }
            }
            else -> {
                if (activeSpan != null) {
                    activeSpan!!.setPressed(false)
                    // LinkMovementMethod finds the clickable span under the point and, on
                    // ACTION_UP, calls its onClick.
                    super.onTouchEvent(widget, buffer, event)
                }
                activeSpan = null
                Selection.removeSelection(buffer)
            }
        }
        // Returning true for every action keeps the whole gesture in this handler.
        return true
    }
}
