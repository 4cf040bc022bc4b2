/*
 * Draws an HSV colour wheel with up to two bars below it, and turns touches into hue, saturation,
 * value and alpha. The hsv array and alphaValue hold all of the colour state. onDraw reads them to
 * place the markers, onTouchEvent writes them from the touch position, and the color property
 * combines them on each read. onMeasure and the touch tests use the same layout: a square wheel as
 * wide as the view, then each enabled bar, an eighth of the width high, with half a bar of space
 * above it.
 */
package tools.colorpicker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import ui.colorpicker.OnColorChangedListener

/**
 * A colour wheel (hue around, saturation outwards) with a brightness bar below it and an
 * optional alpha bar. Touching the wheel or a bar picks the colour.
 */
class ColorPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Hue is in degrees from 0 to 360; saturation and value run from 0 to 1. The start values
     * (saturation 0, value 1) give white.
     */
    private val hsv = floatArrayOf(0f, 0f, 1f)
    private var alphaValue = 255
    private var brightnessEnabled = true
    private var alphaEnabled = false
    private var onlyUpdateOnTouchUp = false
    private val listeners = ArrayList<OnColorChangedListener>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 4f }

    val color: Int
        get() = Color.HSVToColor(alphaValue, hsv)

    /**
     * Listeners are told with fromUser false, so they can tell this change apart from a touch.
     */
    fun setInitialColor(color: Int) {
        Color.colorToHSV(color, hsv)
        alphaValue = Color.alpha(color)
        invalidate()
        notifyListeners(false, true)
    }

    /**
     * Both toggles change the view's height, so they call requestLayout as well as invalidate.
     */
    fun setEnabledBrightness(enabled: Boolean) { brightnessEnabled = enabled; requestLayout(); invalidate() }
    fun setEnabledAlpha(enabled: Boolean) { alphaEnabled = enabled; requestLayout(); invalidate() }
    /**
     * When this is on, dragging still moves the markers, but listeners are told only on ACTION_UP.
     */
    fun setOnlyUpdateOnTouchEventUp(only: Boolean) { onlyUpdateOnTouchUp = only }

    fun addOnColorChangedListener(listener: OnColorChangedListener?) { if (listener != null) listeners.add(listener) }

    private fun notifyListeners(fromUser: Boolean, shouldPropagate: Boolean) {
        for (listener in listeners) listener.onColorChanged(color, fromUser, shouldPropagate)
    }

    private val barHeight get() = width / 8f
    private val bars get() = (if (brightnessEnabled) 1 else 0) + (if (alphaEnabled) 1 else 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Example: a width of 800 with both bars gives barHeight 100 and a height of 800 + 2 * 150
        // = 1100.
        setMeasuredDimension(w, (w + bars * (w / 8f) * 1.5f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val r = width / 2f
        val sweep = SweepGradient(r, r, intArrayOf(Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED), null)
        val radial = RadialGradient(r, r, r, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP)
        paint.shader = ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER)
        canvas.drawCircle(r, r, r, paint)
        // The marker sits at minus the hue, matching how onTouchEvent reads the hue back. Because
        // screen y points down, hue rises counterclockwise.
        val angle = Math.toRadians(-hsv[0].toDouble())
        markPaint.color = Color.BLACK
        canvas.drawCircle(r + (Math.cos(angle) * hsv[1] * r).toFloat(), r + (Math.sin(angle) * hsv[1] * r).toFloat(), 12f, markPaint)
        // The first bar starts half a bar below the wheel. Each bar then moves top down by 1.5
        // bars, which leaves half a bar of gap.
        var top = width + barHeight / 2
        if (brightnessEnabled) {
            val full = Color.HSVToColor(floatArrayOf(hsv[0], hsv[1], 1f))
            // The bar runs from black to the current hue and saturation at full value, so the
            // marker at value times width shows the brightness.
            paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, Color.BLACK, full, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, top, width.toFloat(), top + barHeight, paint)
            canvas.drawRect(hsv[2] * width - 4, top, hsv[2] * width + 4, top + barHeight, markPaint)
            top += barHeight * 1.5f
        }
        if (alphaEnabled) {
            // The bar runs from transparent to the opaque colour at the current value, and its
            // marker sits at alpha / 255 of the width.
            paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, Color.TRANSPARENT, Color.HSVToColor(hsv), Shader.TileMode.CLAMP)
            canvas.drawRect(0f, top, width.toFloat(), top + barHeight, paint)
            val x = alphaValue / 255f * width
            canvas.drawRect(x - 4, top, x + 4, top + barHeight, markPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val r = width / 2f
        val x = event.x
        val y = event.y
        val fraction = (x / width).coerceIn(0f, 1f)
        var barTop = width + barHeight / 2
        when {
            y <= width -> {
                val dx = x - r
                val dy = y - r
                // Example: a touch straight above the centre gives dx 0 and dy -r, so atan2 is -90
                // degrees, negated to 90, giving hue 90. Adding 360 before the modulo keeps the
                // result between 0 and 360.
                hsv[0] = ((-Math.toDegrees(Math.atan2(dy.toDouble(), dx.toDouble())) + 360) % 360).toFloat()
                // Touches in the square's corners, outside the circle, still count, with
                // saturation clamped to 1.
                hsv[1] = (Math.hypot(dx.toDouble(), dy.toDouble()) / r).toFloat().coerceIn(0f, 1f)
            }
            // The limit of 1.25 bars splits the gap between the two bars in half. Example with
            // width 800: the brightness bar spans 850 to 950, the alpha bar spans 1000 to 1100,
            // and the split falls at 975.
            brightnessEnabled && y <= barTop + barHeight * 1.25f -> hsv[2] = fraction
            // With brightness off, any touch below the wheel sets alpha. With no bar enabled, a
            // touch below the wheel changes nothing but still redraws and notifies.
            alphaEnabled -> alphaValue = (fraction * 255).toInt()
        }
        invalidate()
        if (!onlyUpdateOnTouchUp || event.action == MotionEvent.ACTION_UP) notifyListeners(true, true)
        return true
    }
}
