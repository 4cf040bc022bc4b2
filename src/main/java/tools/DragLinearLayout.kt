package tools

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

/**
 * Vertical LinearLayout whose draggable children can be moved up and down by a handle. When a
 * dragged child passes the middle of a neighbour the two swap places, and the swap listener is
 * told: firstView is the dragged child, which moves from firstPosition to secondPosition, and
 * secondView the neighbour, which moves the other way.
 */
class DragLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun interface OnViewSwapListener {
        fun onSwap(firstView: View, firstPosition: Int, secondView: View, secondPosition: Int)
    }

    private var swapListener: OnViewSwapListener? = null

    init {
        orientation = VERTICAL
    }

    fun setOnViewSwapListener(listener: OnViewSwapListener?) {
        swapListener = listener
    }

    fun addDraggableView(child: View, dragHandle: View) {
        if (child.parent == null) addView(child)
        setDragHandle(child, dragHandle)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setDragHandle(child: View, handle: View) {
        var lastRawY = 0f
        handle.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastRawY = event.rawY
                    parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    child.translationY += event.rawY - lastRawY
                    lastRawY = event.rawY
                    swapIfPassed(child)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    child.animate().translationY(0f).setDuration(150L).start()
                    true
                }
                else -> false
            }
        }
    }

    private fun swapIfPassed(child: View) {
        val index = indexOfChild(child)
        val center = child.top + child.translationY + child.height / 2f
        val below = if (index + 1 < childCount) getChildAt(index + 1) else null
        val above = if (index > 0) getChildAt(index - 1) else null
        val neighbour = when {
            below != null && center > below.top + below.height / 2f -> below
            above != null && center < above.top + above.height / 2f -> above
            else -> return
        }
        val newIndex = indexOfChild(neighbour)
        val shift = if (newIndex > index) neighbour.height else -neighbour.height
        // Detached and attached again, not removed, so the drag's touch stream goes on.
        detachViewFromParent(index)
        attachViewToParent(child, newIndex, child.layoutParams)
        child.offsetTopAndBottom(shift)
        neighbour.offsetTopAndBottom(if (shift > 0) -child.height else child.height)
        requestLayout()
        // The child is laid out one neighbour further on; keep it under the finger.
        child.translationY -= shift
        swapListener?.onSwap(child, index, neighbour, newIndex)
    }
}
