package helper

import android.view.View
import ir.zallemex.supermarket.R
import request.RequestHandle
import tools.activity.SecureBaseActivity

/**
 * Shows the bottom panel of a screen that keeps one (SecureBaseActivity calls attach on resume
 * unless setShowBottom(false) was called); a panel the screen hid (BottomView.hide disables it)
 * stays hidden. The handle hides it again.
 */
object ActivityHelper {
    fun attach(activity: SecureBaseActivity): RequestHandle {
        val bottom = activity.findViewById<View>(R.id.bottomview)
        if (bottom != null && bottom.isEnabled) bottom.visibility = View.VISIBLE
        return RequestHandle { bottom?.visibility = View.GONE }
    }
}
