/*
 * Runs once MySelector's indicator width animation ends: slides the indicator to the target item
 * over the selector's during milliseconds and clears its animating flag.
 */
package tools.custom_views.my_selector

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator

class MySelectorAnimListener(private val view: View, private val circleWidth: Float,  private val lytWidth: Float, private val selector: MySelector) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        val viewCenterPosition = (view as ViewGroup).x + circleWidth / 2
        selector.txtCircle.animate().translationX(viewCenterPosition).setInterpolator(
            AccelerateInterpolator()).setDuration(selector.during).start()
        // Cleared when the slide starts, not when it ends, so a new selection can begin mid-slide.
        selector.animating = false
    }
}
