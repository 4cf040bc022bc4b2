/*
 * Keeps only weak references to an activity and a layout listener, so holding this object does not
 * keep either of them alive. remove detaches the listener from the tree observer of the view that
 * ActivityViews.getRootView returns, and does so only while both are still reachable. It then
 * clears both references, so any later call does nothing.
 */
package app.lifecycle

import android.app.Activity
import android.view.ViewTreeObserver
import java.lang.ref.WeakReference

class LayoutListenerRemover(
    activity: Activity,
    globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener) : Detachable {

    private val activityRef = WeakReference(activity)
    private val listenerRef = WeakReference(globalLayoutListener)
    override fun remove() {
        val activity = activityRef.get()
        val listener = listenerRef.get()
        if (activity != null && listener != null)
            ActivityViews.getRootView(activity).viewTreeObserver.removeOnGlobalLayoutListener(listener)
        activityRef.clear()
        listenerRef.clear()
    }
}
