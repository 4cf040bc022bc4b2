/*
 * Plays short view animations on request: rotating, scaling, a looping bounce and an animated text
 * swap, all grouped on a singleton object. Each function builds an Animation or AnimatorSet, sets
 * its timing and starts it on the given view at once. The bounce set restarts itself through a
 * listener 1400 ms after each end that was not caused by a cancel, so the returned set is what a
 * caller must cancel to stop it. Text swapping chains two scale animations: the shrink's end
 * listener sets the new text, then starts the grow.
 */
package app.media

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

object AnimationHelper {
    /**
     * Returns the object itself, so callers can write AnimationHelper.instance as well as
     * AnimationHelper.
     */
    val instance get() = this

	/*
     * Animate a view using rotation
     * 
     * @param view
     * @param startDegree
     * @param endDegree
     * 
     */
	fun rotateView(view: View, startDegree: Float, endDegree: Float) {
		// Both pivots are 0.5 relative to the view, so it turns about its centre; fillAfter keeps
		// the end angle once the 400 ms are over.
		val animation = RotateAnimation(
			startDegree, endDegree,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		)
		animation.duration = 400
		animation.fillAfter = true
		view.startAnimation(animation)
	}

	fun scaleView(view: View, startScale: Float, endScale: Float, startOffset: Long = 0) {
		// The same factor is used on both axes about the centre; startOffset delays the start by
		// that many ms, e.g. 1f to 0f with 200 shrinks the view to a point after 200 ms and keeps
		// it there.
		val animation = ScaleAnimation(
			startScale, endScale,
			startScale, endScale,
			Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f
		)
		animation.fillAfter = true
		animation.duration = 400
		animation.startOffset = startOffset
		view.startAnimation(animation)
	}

	fun playResourceAnimation(activity: Activity?, view: View) {
		view.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.animation_bounce))
	}

	fun playBounceSet(activity: Activity, view: View?): AnimatorSet {
		// Pixel dimension divided by density gives the dp value, truncated: 48 px at density 2
		// gives 24.
		val distance = (activity.resources.getDimension(R.dimen.bounce_distance) / activity.resources.displayMetrics.density).toInt()

		// With distance 24 the path points are revertX -6, revertY 6, positiveX 24, positiveY -24;
		// integer division truncates toward zero, so distance 10 gives -2 and 2.
		val revertX = (-distance / 4).toFloat()
		val revertY = (distance / 4).toFloat()
		val positiveX = distance.toFloat()
		val positiveY = -distance.toFloat()

		val animatorX1 = ObjectAnimator.ofFloat(view, "x", 0f, revertX)
		val animatorY1 = ObjectAnimator.ofFloat(view, "y", 0f, revertY)

		val animatorX2 = ObjectAnimator.ofFloat(view, "x", revertX, positiveX)
		val animatorY2 = ObjectAnimator.ofFloat(view, "y", revertY, positiveY)

		val animatorX3 = ObjectAnimator.ofFloat(view, "x", positiveX, 0f)
		val animatorY3 = ObjectAnimator.ofFloat(view, "y", positiveY, 0f)

		// Overshoot interpolator for the first and last steps
		val interpolator = OvershootInterpolator()

		animatorX1.interpolator = interpolator
		animatorY1.interpolator = interpolator
		animatorX3.interpolator = interpolator
		animatorY3.interpolator = interpolator

		// Play the x and y animators of each step together, one step after another
		val animatorSet = AnimatorSet()
		// Step one waits 500 ms after start, and each later step follows the previous step's x
		// animator; with every child at 400 ms one pass takes 1700 ms.
		animatorSet.play(animatorX1)
			.with(animatorY1)
			.after(500)
		animatorSet.play(animatorX2)
			.with(animatorY2)
			.after(animatorX1)
		animatorSet.play(animatorX3)
			.with(animatorY3)
			.after(animatorX2)

		// Set the duration for each animation
		animatorSet.duration = 400

		// Restart the whole set 1400 ms after it ends
		animatorSet.addListener(AnimatorRestartListener())

		// Finally, start the animations
		animatorSet.start()
		return animatorSet
	}

	/**
	 * onAnimationEnd also fires after a cancel, so the flag stops the restart then;
	 * onAnimationStart clears it so a restarted set can be cancelled again.
	 */
	private class AnimatorRestartListener : AnimatorListenerAdapter() {
		private var cancelled = false

		override fun onAnimationStart(animation: Animator) {
			cancelled = false
		}

		override fun onAnimationCancel(animation: Animator) {
			cancelled = true
		}

		override fun onAnimationEnd(animation: Animator) {
			if (cancelled) return
			try {
				// The no-argument Handler posts to the looper of the thread delivering the end
				// callback; any exception from creating or posting is dropped.
				Handler().postDelayed({ startAnimator(animation) }, 1400)
			} catch (e: Exception) {
			}
		}

		private fun startAnimator(animation: Animator) {
			animation.start()
		}
	}

	fun setupIconText(activity: Activity, textView: TextView) {
		// Marks the view with the "icon" tag, sets the app's typeface and glyph text, then plays
		// the pop-rotate resource.
		textView.tag = "icon"
		textView.typeface = SupermarketApp.instance.textTypeface()
		textView.text = activity.getString(R.string.fa_shopping_basket_solid)
		textView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_rotate))
	}

	/**
	 * بصورت انیمیشنی متنی را با متن دیگر جابهجا میکند
	 *
	 * @param textView view مورد نظر
	 * @param nextText متن مورد نظر
	 */
	fun swapText(textView: TextView, nextText: String?) {
		// Shrink and grow each take 150 ms about the view's centre.
		val disappear =
			ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
		disappear.interpolator = AccelerateDecelerateInterpolator()
		disappear.duration = 150
		textView.startAnimation(disappear)

		val appear = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
		appear.interpolator = DecelerateInterpolator()
		appear.duration = 150

		// Setting the listener after startAnimation still works, since it is only called when the
		// shrink ends.
		disappear.setAnimationListener(TextSwapListener(textView, nextText, appear))
	}

	private class TextSwapListener(
		private val textView: TextView,
		private val nextText: String?,
		private val nextAnimation: Animation,
	) : Animation.AnimationListener {
		override fun onAnimationStart(animation: Animation) {}
		override fun onAnimationRepeat(animation: Animation) {}
		/**
		 * The text changes while the view is scaled to zero, so the old and new strings never show
		 * at the same time.
		 */
		override fun onAnimationEnd(animation: Animation) {
			textView.text = nextText
			textView.startAnimation(nextAnimation)
		}
	}
}
