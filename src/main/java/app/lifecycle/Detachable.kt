package app.lifecycle

import android.app.Activity
import android.view.View

/**
 * Something registered that can be taken off again.
 */
interface Detachable {
    fun remove()
}

object ActivityViews {
    // The activity's content root
    fun getRootView(activity: Activity): View = activity.findViewById(android.R.id.content)
}
