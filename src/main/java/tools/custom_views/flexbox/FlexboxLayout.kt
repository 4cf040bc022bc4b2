/*
 * Places children in rows. onMeasure measures each visible child, splits the children into lines
 * when wrapping is on, and stores those lines. onLayout then positions each line's children from
 * the stored lines, so it depends on onMeasure having run first with the same children. Children
 * need MarginLayoutParams, which the generate and check overrides supply.
 */
package tools.custom_views.flexbox

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out in rows, as a flexbox with row direction does: each child keeps its
 * measured size and margins, and with wrap on a child that does not fit starts a new line.
 * flexDirection 1 (row-reverse) and a right-to-left layout run the rows from the right.
 * justifyContent 1 packs a line at its end and 2 centres it; alignItems 1 puts children at the
 * line's bottom and 2 centres them on it. Other values lay out from the start and the top.
 */
class FlexboxLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {
    /**
     * Each setter asks for a new layout.
     */
    var flexDirection = 0
        set(value) { field = value; requestLayout() }
    var flexWrap = 0
        set(value) { field = value; requestLayout() }
    var justifyContent = 0
        set(value) { field = value; requestLayout() }
    var alignItems = 0
        set(value) { field = value; requestLayout() }
    var alignContent = 0
        set(value) { field = value; requestLayout() }

    private class Line {
        val children = ArrayList<View>()
        var width = 0
        var height = 0
    }

    /**
     * This list is filled by onMeasure and read by onLayout.
     */
    private val lines = ArrayList<Line>()

    private fun outerWidth(v: View): Int {
        val lp = v.layoutParams as MarginLayoutParams
        return v.measuredWidth + lp.leftMargin + lp.rightMargin
    }

    private fun outerHeight(v: View): Int {
        val lp = v.layoutParams as MarginLayoutParams
        return v.measuredHeight + lp.topMargin + lp.bottomMargin
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // An UNSPECIFIED width means there is no limit, so nothing wraps.
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        lines.clear()
        var line = Line()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            // Each child is measured against the whole parent spec, not against the room left on
            // its line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val w = outerWidth(child)
            // A line's first child is always kept, even when it is wider than maxWidth. Example:
            // with maxWidth 300 and children 120 wide, the first two fit at 240, the third would
            // make 360, so it starts a second line.
            if (flexWrap != 0 && line.children.isNotEmpty() && line.width + w > maxWidth) {
                lines.add(line)
                line = Line()
            }
            line.children.add(child)
            line.width += w
            line.height = maxOf(line.height, outerHeight(child))
        }
        if (line.children.isNotEmpty()) lines.add(line)
        // The widest line sets the content width, and the lines stack without gaps to give the
        // height. With no visible children the content is 0 by 0, plus padding.
        val contentWidth = lines.maxOfOrNull { it.width } ?: 0
        val contentHeight = lines.sumOf { it.height }
        setMeasuredDimension(
            resolveSize(contentWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(contentHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val innerWidth = r - l - paddingLeft - paddingRight
        // Row-reverse in a right-to-left layout cancels out, and the row runs from the left.
        val fromRight = (flexDirection == 1) != (layoutDirection == LAYOUT_DIRECTION_RTL)
        var top = paddingTop
        for (line in lines) {
            // An overfull line gets no free space, so it starts at its edge and overflows at the
            // other.
            val free = maxOf(innerWidth - line.width, 0)
            var offset = when (justifyContent) {
                1 -> free
                2 -> free / 2
                else -> 0
            }
            for (child in line.children) {
                val lp = child.layoutParams as MarginLayoutParams
                val childTop = top + lp.topMargin + when (alignItems) {
                    1 -> line.height - outerHeight(child)
                    2 -> (line.height - outerHeight(child)) / 2
                    else -> 0
                }
                val w = outerWidth(child)
                // Example: with innerWidth 300 and offset 0, a 120-wide child with no margins laid
                // from the right lands at paddingLeft + 180.
                val left = if (fromRight) paddingLeft + innerWidth - offset - w + lp.leftMargin
                else paddingLeft + offset + lp.leftMargin
                child.layout(left, childTop, left + child.measuredWidth, childTop + child.measuredHeight)
                // The offset advances by the outer width, so margins separate neighbours.
                offset += w
            }
            top += line.height
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
