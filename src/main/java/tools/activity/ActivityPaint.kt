/*
 * Hosts a drawing screen in which a PaintView is driven by controls for color, stroke width, erase
 * mode and clearing. The color card both shows and stores the current color: the picker writes its
 * background, and the pen button reads it back to send to the PaintView. On the first window
 * focus, a bottom indicator view slides under the pen button.
 */
package tools.activity

import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import ui.colorpicker.ColorPickerDialog
import com.rey.material.widget.Slider
import ir.zallemex.supermarket.R
import tools.custom_views.PaintView

class ActivityPaint : SecureBaseActivity() {

    lateinit var cardViewColor: CardView
    lateinit var removeAll: CardView
    lateinit var slider: Slider
    lateinit var txtBrush: TextView
    lateinit var txtPen: TextView
    lateinit var txtEraser: TextView
    lateinit var cardSave: CardView
    /**
     * Set to false after the first focus change, so the indicator animation runs once per activity
     * instance.
     */
    private var firstFocus2 = true
    lateinit var paintView: PaintView

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_paint)

        setShowBottom(false)
        setHeaderTitle(getString(R.string.paint_and_zoom))

        cardViewColor = findViewById(R.id.cardViewColor)
        slider = findViewById(R.id.slider)
        txtEraser = findViewById(R.id.txtEraser)
        txtBrush = findViewById(R.id.txtBrush)
        removeAll = findViewById(R.id.removeAll)
        txtPen = findViewById(R.id.txtPen)
        cardSave = findViewById(R.id.cardSave)
        paintView = findViewById(R.id.paintView)

        // The picker opens on the card's current color. A chosen color goes to both the card and
        // the PaintView, so the card stays the place the pen button reads the color from.
        cardViewColor.setOnClickListener {
            ColorPickerDialog.Builder(this)
                .setColor(cardViewColor.cardBackgroundColor.defaultColor)
                .setBrightnessEnabled(true)
                .setAlphaEnabled(true)
                .setHexEnabled(true)
                .build()
                .show(it, object : ColorPickerDialog.OnColorSelectedListener() {
                    override fun onColorSelected(color: Int) {
                        cardViewColor.setCardBackgroundColor(color)
                        paintView.setColor(color)
                    }
                })
        }
        removeAll.setOnClickListener { paintView.removeAll() }
        // Black is set on the card only; nothing in onCreate passes a color to the PaintView.
        cardViewColor.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        cardSave.setOnClickListener { save() }
        txtEraser.setOnClickListener { paintView.setModeErase(true) }
        // Sends the color stored in the card's background to the PaintView again.
        txtPen.setOnClickListener {
            paintView.setColor(cardViewColor.cardBackgroundColor.defaultColor)
        }
        // The stroke width is the slider value plus 5, so a value of 0 gives width 5 and a value
        // of 20 gives 25.
        slider.setOnPositionChangeListener { s, fromUser, oldPos, newPos, oldValue, newValue ->
            paintView.setStrokeWidth((newValue + 5).toFloat())
        }
    }

    fun save() {
        paintView.setDrawingCacheEnabled(true)
    }

    /**
     * Slides bottom_view horizontally to the x coordinate of the given view, with overshoot, over
     * 400 ms. The view must not be null.
     */
    fun animateView(view: View?) {
        val animator: ViewPropertyAnimator = findViewById<View>(R.id.bottom_view).animate()
        animator.translationX(view!!.x).setInterpolator(OvershootInterpolator()).setDuration(400L).start()
    }

    /**
     * Runs from the focus change rather than from onCreate, once the views are laid out and
     * txtPen.x holds its real position.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (firstFocus2) {
            animateView(txtPen)
            firstFocus2 = false
        }
    }


    companion object
}
