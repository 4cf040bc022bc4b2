package keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells whether the soft keyboard is showing, judged from how much of the window the visible frame
 * leaves uncovered. The listener hears only changes; a later setListener replaces the earlier one.
 */
object KeyboardVisibility {
    private val listeners = HashMap<View, ViewTreeObserver.OnGlobalLayoutListener>()

    fun setListener(activity: Activity, listener: (Boolean) -> Unit) {
        val root = activity.window.decorView.rootView
        listeners.remove(root)?.let { root.viewTreeObserver.removeOnGlobalLayoutListener(it) }

        var shown: Boolean? = null
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val frame = Rect()
            root.getWindowVisibleDisplayFrame(frame)
            val height = root.height
            // A keyboard covers well over a sixth of the screen; bars alone cover less.
            val isShown = height > 0 && height - frame.bottom > height / 6
            if (isShown != shown) {
                shown = isShown
                listener.invoke(isShown)
            }
        }
        listeners[root] = layoutListener
        root.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                if (listeners[root] === layoutListener) {
                    listeners.remove(root)
                    root.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                }
            }
        })
    }
}
