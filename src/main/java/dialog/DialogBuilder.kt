/*
 * Builds and shows a no-title Dialog that holds one content view. The content view slides in from
 * its edge and slides out again before the dialog closes. The setters only store values and return
 * the builder, so they must be called before show(). show() makes a new Dialog each time and keeps
 * the last one, and dismiss() and isShowing act on that one.
 */
package dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import ir.zallemex.supermarket.R

/**
 * A sheet dialog built in steps (AppUtils.showBottomSheet): the content view slides in at the
 * chosen gravity (0 top, 1 centre, 2 bottom) and slides out on dismiss.
 */
class DialogBuilder(private val activity: Activity) {
    /**
     * 0 means top and 1 means centre. Any other value, including the default 2, means bottom.
     */
    private var gravity = 2
    private var contentView: View? = null
    private var contentHeight = ViewGroup.LayoutParams.WRAP_CONTENT
    private var cancelable = true
    private var inInterpolator: Interpolator = DecelerateInterpolator()
    private var outInterpolator: Interpolator = DecelerateInterpolator()
    private var inDuration = 300
    private var outDuration = 200
    private var dialog: Dialog? = null

    fun setGravity(gravity: Int) = apply { this.gravity = gravity }
    fun setContentView(view: View?) = apply { contentView = view }
    fun setContentHeight(height: Int) = apply { contentHeight = height }
    fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
    fun setInInterpolator(interpolator: Interpolator) = apply { inInterpolator = interpolator }
    fun setOutInterpolator(interpolator: Interpolator) = apply { outInterpolator = interpolator }
    fun setInDuration(duration: Int) = apply { inDuration = duration }
    fun setOutDuration(duration: Int) = apply { outDuration = duration }

    val isShowing: Boolean get() = dialog?.isShowing == true

    fun show(): DialogBuilder {
        val d = Dialog(activity)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val frame = FrameLayout(activity)
        contentView?.let { v ->
            (v.parent as? ViewGroup)?.removeView(v)
            v.setBackgroundResource(R.color.bg1)
            frame.addView(v, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight))
        }
        d.setContentView(frame)
        d.setCancelable(cancelable)
        // The transparent background with a full-width, wrap-height layout leaves only the content
        // visible, pinned to the chosen edge.
        d.window?.let { w ->
            w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            w.setGravity(when (gravity) { 0 -> Gravity.TOP; 1 -> Gravity.CENTER; else -> Gravity.BOTTOM })
        }
        dialog = d
        d.show()
        // The slide starts after d.show(), once the content is attached to a visible window.
        contentView?.startAnimation(slide(true))
        return this
    }

    private fun slide(entering: Boolean): TranslateAnimation {
        // Distances are in units of the view's own height, so 1 starts the view one full height
        // below its place and -1 one height above it. Centre gravity also slides from below.
        val from = if (gravity == 0) -1f else 1f
        val a = if (entering)
            TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, from, TranslateAnimation.RELATIVE_TO_SELF, 0f)
        else
            TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, from)
        a.duration = (if (entering) inDuration else outDuration).toLong()
        a.interpolator = if (entering) inInterpolator else outInterpolator
        return a
    }

    fun dismiss() {
        val d = dialog ?: return
        val v = contentView
        // With no content or no visible dialog there is nothing to animate, so the dialog is
        // closed at once.
        if (v == null || !d.isShowing) { d.dismiss(); return }
        v.startAnimation(slide(false))
        // The close waits outDuration ms, 200 by default, for the slide-out to finish. The
        // isShowing check skips it if the dialog was already closed in the meantime, for example
        // by a cancel.
        v.postDelayed({ if (d.isShowing) d.dismiss() }, outDuration.toLong())
    }
}
