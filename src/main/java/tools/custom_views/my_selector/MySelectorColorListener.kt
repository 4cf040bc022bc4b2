package tools.custom_views.my_selector

import android.animation.ValueAnimator
import android.widget.TextView

/** Sets each colour of an ARGB colour animation as the text colour of the title. */
class MySelectorColorListener(private val textView: TextView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        textView.setTextColor(animation.animatedValue as Int)
    }
}
