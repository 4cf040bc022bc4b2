/*
 * Draws a spinner as a 270° white arc whose start angle follows the drawable's level, so each
 * level change redraws the arc a little further round. Alpha, color filter and tint all act on the
 * single Paint.
 */
package drawables

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/**
 * Indeterminate spinner for SpinKitView: a three-quarter ring that turns with the drawable's
 * level, which the ProgressBar animates from 0 to 10000.
 */
class SpinnerDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val oval = RectF()

    override fun draw(canvas: Canvas) {
        val b = bounds
        // The ring fits the smaller side of the bounds. Zero or negative bounds draw nothing.
        val size = minOf(b.width(), b.height()).toFloat()
        if (size <= 0f) return
        paint.strokeWidth = size / 10f
        // The oval is inset by the stroke width so the round-capped stroke stays inside the
        // bounds. With 100×100 bounds the stroke is 10 and the oval is 80 across.
        val inset = paint.strokeWidth
        oval.set(b.exactCenterX() - size / 2 + inset, b.exactCenterY() - size / 2 + inset,
            b.exactCenterX() + size / 2 - inset, b.exactCenterY() + size / 2 - inset)
        // A level of 2500 turns the start of the arc to 90°, and a level of 10000 brings it back
        // to 360°.
        canvas.drawArc(oval, level * 360f / 10000f, 270f, false, paint)
    }

    override fun onLevelChange(level: Int): Boolean {
        // Returning true tells the framework the drawable changed, after it has asked for the
        // redraw that moves the arc.
        invalidateSelf()
        return true
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun setTintList(tint: android.content.res.ColorStateList?) {
        // Only the tint's default color is used, so state-dependent colors have no effect.
        if (tint != null) paint.color = tint.defaultColor
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
