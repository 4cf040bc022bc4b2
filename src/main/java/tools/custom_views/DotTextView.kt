/*
 * Draws a filled colored dot with a short value centered in it, over the normal text view content.
 * Both constructors set the same radius, center, paints and a text size fitted to the radius.
 * setColor and setValueToShow change the dot and then invalidate so that onDraw repaints it, and
 * nothing extra is drawn while the value is null or empty.
 */
package tools.custom_views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils

class DotTextView : AppCompatTextView {

    /**
     * Radius and center come from dimension resources; the center is used for both x and y, so the
     * dot sits on the diagonal from the top-left corner.
     */
    private var dotRadius: Float = 0.toFloat()
    private var dotCenter: Float = 0.toFloat()
    private lateinit var circlePaint: Paint
    private lateinit var textPaint: Paint
    private var valueText: String? = ""

    constructor(context: Context) : super(context) {
        dotRadius = AppUtils.getDimension2(R.dimen.dimen_17)
        dotCenter = AppUtils.getDimension2(R.dimen.dimen_27)
        circlePaint = Paint()
        textPaint = Paint()
        circlePaint.color = ContextCompat.getColor(getContext(), R.color.blue4)
        textPaint.color = ContextCompat.getColor(getContext(), R.color.export_text_color)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = SupermarketApp.textTypeface()
        // Fitted so that one digit is at least as wide as the radius, about half of the dot's
        // diameter.
        textPaint.textSize = fitTextSize("5", dotRadius.toInt())
        textPaint.isAntiAlias = true
        circlePaint.isAntiAlias = true
    }
    fun setColor(color:String){
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        circlePaint.color = Color.parseColor(color)
        invalidate()
    }
    fun setValueToShow(valueToShow:String){
        valueText = valueToShow
        invalidate()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        dotRadius = AppUtils.getDimension2(R.dimen.dimen_17)
        dotCenter = AppUtils.getDimension2(R.dimen.dimen_27)
        circlePaint = Paint()
        textPaint = Paint()
        circlePaint.color = ContextCompat.getColor(getContext(), R.color.blue4)
        textPaint.color = ContextCompat.getColor(getContext(), R.color.export_text_color)
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = SupermarketApp.textTypeface()
        textPaint.textSize = fitTextSize("5", dotRadius.toInt())
        textPaint.isAntiAlias = true
        circlePaint.isAntiAlias = true
    }

    // Grows the text size step by step until the text is at least targetWidth wide.
    private fun fitTextSize(text: String, targetWidth: Int): Float {
        // Starting at 0 and pre-incrementing makes 1 the smallest size tried; the returned value
        // equals the size left on textPaint.
        var i = 0.0f
        do {
            textPaint.textSize = ++i
        } while (textPaint.measureText(text) < targetWidth)
        return i
    }

    /**
     * The dot is drawn after super.onDraw, so it covers any text the view itself shows.
     */
    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (valueText.isNullOrEmpty())
            return
        canvas.drawCircle(dotCenter, dotCenter, dotRadius, this.circlePaint)
        // The baseline is the midpoint of center and radius minus (descent + ascent), truncated to
        // whole pixels; with center 30, radius 20, ascent -14 and descent 4 it is 25 - (-10) = 35.
        canvas.drawText(
            this.valueText!!,
            dotCenter.toFloat(),
            ((this.dotCenter.toFloat() + this.dotRadius) / 2.0f
                    - (this.textPaint.descent() + this.textPaint.ascent())).toInt().toFloat(),
            this.textPaint
        )
    }
}
