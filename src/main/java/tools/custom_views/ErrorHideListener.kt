package tools.custom_views

import android.view.View
import android.view.animation.Animation

/**
 * Ends MyEditText.hideError: once the error line has faded out it is emptied and stays hidden.
 */
class ErrorHideListener(private val editText: MyEditText) : Animation.AnimationListener {
    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
        editText.txtError.text = ""
        editText.txtError.visibility = View.GONE
    }

    override fun onAnimationRepeat(animation: Animation) {
    }
}
