/*
 * Records finger strokes as paths, each paired with its own Paint built when the stroke starts,
 * and replays all of them in order on every draw. setColor, setStrokeWidth and setModeErase only
 * set what the next stroke will use, so earlier strokes keep their look. Erase strokes are
 * replayed in sequence, so each one clears only the strokes recorded before it.
 */
package tools.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Free-hand drawing surface. Each stroke keeps the colour and width set when it began; in erase
 * mode strokes clear what they cross. Setting a colour leaves erase mode.
 */
class PaintView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private class Stroke(val path: Path, val paint: Paint)

    private val strokes = ArrayList<Stroke>()
    private var color = Color.BLACK
    private var strokeWidth = 10f
    private var erase = false
    /**
     * This is the path of the stroke in progress; it is null between a lift and the next press.
     */
    private var current: Path? = null

    init {
        // The software layer gives the strokes their own offscreen buffer, so the CLEAR mode of
        // erase strokes acts on that buffer.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    fun setColor(color: Int) {
        this.color = color
        erase = false
    }

    fun setStrokeWidth(width: Float) {
        strokeWidth = width
    }

    fun setModeErase(on: Boolean) {
        erase = on
    }

    fun removeAll() {
        // All strokes go, including erase strokes, and the current colour, width and mode stay as
        // they are.
        strokes.clear()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (s in strokes) canvas.drawPath(s.path, s.paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only press, move and lift are handled. Any other action returns false without redrawing
        // and leaves current as it is.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val path = Path()
                path.moveTo(event.x, event.y)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                    strokeWidth = this@PaintView.strokeWidth
                    color = this@PaintView.color
                    if (erase) xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                }
                // The stroke is stored at the press, so later moves extend a path that is already
                // in the list and shows while drawing.
                strokes.add(Stroke(path, paint))
                current = path
            }
            MotionEvent.ACTION_MOVE -> current?.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP -> {
                current?.lineTo(event.x, event.y)
                current = null
            }
            else -> return false
        }
        invalidate()
        return true
    }
}
