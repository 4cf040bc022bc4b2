/*
 * Keeps the drawing in an offscreen bitmap: touches draw into it through canvas, onDraw copies it
 * to the screen, and getSignatureBitmap composites it on white. The last fields carry the previous
 * point, time, filtered velocity and width from one touch event to the next, and ACTION_DOWN
 * resets them. The bitmap exists only after onSizeChanged reports a non-zero size; before that,
 * touches draw nothing and clear only redraws.
 */
package tools.signaturepad.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Pad to draw a signature on. The stroke is thinner where the finger moves fast: its width runs
 * from maxWidth (slow) down to minWidth (fast), smoothed by the velocity filter weight. In erase
 * mode the finger clears what it touches.
 */
class SignaturePad(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var minWidth = 3f
    private var maxWidth = 7f
    private var velocityFilterWeight = 0.9f
    private var erase = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * The bitmap is transparent wherever nothing has been drawn, or where it has been erased.
     */
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var lastX = 0f
    private var lastY = 0f
    private var lastTime = 0L
    private var lastVelocity = 0f
    private var lastWidth = 0f

    fun setPenColor(color: Int) {
        paint.color = color
    }

    fun setMinWidth(width: Float) {
        minWidth = width
    }

    fun setMaxWidth(width: Float) {
        maxWidth = width
    }

    fun setVelocityFilterWeight(weight: Float) {
        velocityFilterWeight = weight
    }

    fun setEarseMode(on: Boolean) {
        erase = on
        // CLEAR turns the pixels it touches transparent, and getSignatureBitmap shows those pixels
        // as white.
        paint.xfermode = if (on) PorterDuffXfermode(PorterDuff.Mode.CLEAR) else null
    }

    fun clear() {
        bitmap?.eraseColor(Color.TRANSPARENT)
        invalidate()
    }

    /** The signature on a white background, the size of the pad. */
    fun getSignatureBitmap(): Bitmap {
        // The bitmap is at least 1 by 1, so this works before the pad has a size.
        val out = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)
        bitmap?.let { c.drawBitmap(it, 0f, 0f, null) }
        return out
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        val old = bitmap
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        canvas = Canvas(b)
        // Old strokes are copied at the top-left: growing the pad keeps them all, while shrinking
        // crops the right and bottom.
        if (old != null) canvas!!.drawBitmap(old, 0f, 0f, null)
        bitmap = b
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        bitmap?.let { c.drawBitmap(it, 0f, 0f, null) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture while signing.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = x; lastY = y
                lastTime = event.eventTime
                lastVelocity = 0f
                // A stroke starts midway between the two widths, for example 5 for widths 3 and 7.
                lastWidth = (minWidth + maxWidth) / 2
                paint.strokeWidth = lastWidth
                canvas?.drawPoint(x, y, paint)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The time step is at least 1 ms, so two events at the same time do not divide by
                // zero.
                val dt = (event.eventTime - lastTime).coerceAtLeast(1L)
                val distance = Math.hypot((x - lastX).toDouble(), (y - lastY).toDouble()).toFloat()
                // Velocity is in pixels per millisecond, blended with the previous value by the
                // filter weight.
                val velocity = velocityFilterWeight * (distance / dt) + (1 - velocityFilterWeight) * lastVelocity
                // Example with the defaults, right after a press: 20 px in 10 ms gives 2 px/ms,
                // filtered to 0.9 * 2 + 0.1 * 0 = 1.8. Then 7 / 2.8 = 2.5, which is raised to
                // minWidth 3, and the segment is drawn at (5 + 3) / 2 = 4.
                val width = maxOf(maxWidth / (velocity + 1), minWidth)
                // Averaging with the last width smooths the jumps in thickness between segments.
                paint.strokeWidth = (lastWidth + width) / 2
                canvas?.drawLine(lastX, lastY, x, y, paint)
                lastX = x; lastY = y
                lastTime = event.eventTime
                lastVelocity = velocity
                lastWidth = width
            }
            else -> return false
        }
        invalidate()
        return true
    }
}
