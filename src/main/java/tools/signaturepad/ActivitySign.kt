/*
 * A signature screen where the user draws on a SignaturePad with a pen or an eraser and chooses
 * the colour and stroke width. Saving encodes the drawing as a Base64 PNG in the "sign" setting on
 * a BackgroundTask, then closes the screen if that worked. The click handlers receive the activity
 * as a parameter and act on its view fields. A menu indicator slides under whichever tool label is
 * active. The signed flag carries the result from the background write to the completion callback.
 */
package tools.signaturepad

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.media.BackgroundTask
import com.rey.material.widget.Slider
import ir.zallemex.supermarket.R
import java.io.IOException
import tools.AppUtils
import tools.SettingTable
import tools.activity.SecureBaseActivity
import tools.signaturepad.views.SignaturePad
import ui.colorpicker.ColorPickerDialog

class ActivitySign : SecureBaseActivity() {
    lateinit var cardViewColor: CardView
    /**
     * The indicator is first moved on window focus rather than in onCreate, because view x
     * positions are known only after layout.
     */
    private var animatePending = true
    lateinit var signPad: SignaturePad
    lateinit var slider: Slider
    lateinit var txtEraser: TextView
    lateinit var txtColor: TextView
    lateinit var removeAll: CardView
    lateinit var txtPen: TextView
    lateinit var cardSave: CardView
    /**
     * Set only when writeSignature finishes storing. save clears it first, so a failed retry
     * cannot report an earlier success.
     */
    private var signed = false

    /**
     * Applies the picked colour to both the swatch and the pen, then picks white or black label
     * text to contrast with the swatch.
     */
    private class ColorListener(private val sign: ActivitySign) : ColorPickerDialog.OnColorSelectedListener() {
        override fun onColorSelected(color: Int) {
            sign.cardViewColor.setCardBackgroundColor(color)
            sign.signPad.setPenColor(color)
            sign.signPad.invalidate()
            if (AppUtils.isDarkColor(color)) {
                sign.txtColor.setTextColor(ContextCompat.getColor(sign, R.color._ffffff))
            } else {
                sign.txtColor.setTextColor(ContextCompat.getColor(sign, R.color.black))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sign = this
        setContentView(R.layout.activity_sign)
        setShowBottom(false)
        setHeaderTitle(getString(R.string.write_signature))
        cardViewColor = findViewById(R.id.card_color)
        signPad = findViewById(R.id.sign_pad)
        slider = findViewById(R.id.size)
        txtEraser = findViewById(R.id.txt_eraser)
        txtColor = findViewById(R.id.txt_color)
        removeAll = findViewById(R.id.remove_all)
        removeAll.setOnClickListener(View.OnClickListener { v: View? -> onRemoveAllClick(sign, v) })
        txtPen = findViewById(R.id.txt_pen)
        cardViewColor.setCardBackgroundColor(ContextCompat.getColor(this, R.color._000000))
        // Initial stroke range; once the slider moves, onSliderChange replaces it with the value
        // and three times the value.
        signPad.setMinWidth(2.0f)
        signPad.setMaxWidth(7.0f)
        signPad.setVelocityFilterWeight(0.4f)
        slider.setValue(2.0f, false)
        txtColor.setTextColor(ContextCompat.getColor(this, R.color._00897b))
        if (AppUtils.isNightMode(this)) {
            // In night mode, the pad gets a dark background.
            signPad.setBackgroundColor(ContextCompat.getColor(this, R.color._212121))
        }
        cardSave = findViewById(R.id.card_save)
        cardSave.setOnClickListener(View.OnClickListener { view: View -> onSaveClick(sign, view) })
        txtEraser.setOnClickListener(View.OnClickListener { view: View -> onEraserClick(sign, view) })
        txtPen.setOnClickListener(View.OnClickListener { view: View -> onPenClick(sign, view) })
        cardViewColor.setOnClickListener(View.OnClickListener { v: View -> onColorClick(sign, v) })
        slider.setOnPositionChangeListener(Slider.OnPositionChangeListener { view: Slider?, fromUser: Boolean, oldPos: Float, newPos: Float, oldValue: Int, newValue: Int -> onSliderChange(sign, view, fromUser, oldPos, newPos, oldValue, newValue) })
    }

    private fun onRemoveAllClick(sign: ActivitySign, view: View?) {
        sign.signPad.clear()
    }

    private fun onSaveClick(sign: ActivitySign, view: View?) {
        sign.save()
    }

    /**
     * Erasing paints white and disables the colour and width controls until the pen is chosen
     * again.
     */
    private fun onEraserClick(sign: ActivitySign, view: View?) {
        sign.signPad.setEarseMode(true)
        sign.signPad.setPenColor(ContextCompat.getColor(sign, R.color._ffffff))
        sign.cardViewColor.clearAnimation()
        sign.animateView(sign.txtEraser)
        sign.cardViewColor.setEnabled(false)
        sign.slider.setEnabled(false)
    }

    private fun onPenClick(sign: ActivitySign, view: View?) {
        // The eraser overwrote the pad's pen colour, so it is restored from the swatch, which
        // holds the last colour picked.
        sign.signPad.setPenColor(sign.cardViewColor.getCardBackgroundColor().defaultColor)
        sign.signPad.setEarseMode(false)
        sign.animateView(sign.txtPen)
        sign.txtEraser.clearAnimation()
        sign.cardViewColor.setEnabled(true)
        sign.slider.setEnabled(true)
    }

    private fun onColorClick(sign: ActivitySign, view: View) {
        ColorPickerDialog.Builder(sign)
            .setColor(sign.cardViewColor.getCardBackgroundColor().defaultColor)
            .setBrightnessEnabled(true)
            .setAlphaEnabled(true)
            .setHexEnabled(true)
            .build()
            .show(view, ColorListener(sign))
    }

    /**
     * Example: slider value 4 gives a minimum width of 4 and a maximum of 12.
     */
    private fun onSliderChange(sign: ActivitySign, view: Slider?, fromUser: Boolean, oldPos: Float, newPos: Float, oldValue: Int, newValue: Int) {
        sign.signPad.setMinWidth(newValue.toFloat())
        sign.signPad.setMaxWidth((newValue * 3).toFloat())
    }

    /**
     * Runs off the main thread inside BackgroundTask. Only IOException is caught, and in that case
     * signed stays false.
     */
    private fun writeSignature(sign: ActivitySign) {
        try {
            val settings = SettingTable
            val signatureBitmap = sign.signPad.getSignatureBitmap()
            settings.putStringSetting("sign", AppUtils.encodeBitmapBase64(signatureBitmap, Bitmap.CompressFormat.PNG, 100))
            sign.signed = true
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs as the BackgroundTask completion. On success it shows a toast and finishes; otherwise
     * it shows an error toast and keeps the drawing.
     */
    private fun onSaveResult(sign: ActivitySign) {
        if (sign.signed) {
            AppUtils.showToast(sign, sign.getString(R.string.reference_saved))
            sign.finish()
        } else {
            AppUtils.showToast(sign, sign.getString(R.string.error_saving_image))
        }
    }

    fun save() {
        val sign = this
        signed = false
        BackgroundTask({ writeSignature(sign) }, this).execute({ onSaveResult(sign) })
    }

    fun animateView(view: View?) {
        // Slides the menu indicator to the given view's x with an overshoot over 400 ms; the view
        // must not be null.
        findViewById<View>(R.id.menu).animate().translationX(
            view!!.x
        )
            .setInterpolator(OvershootInterpolator()).setDuration(400L).start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (animatePending) {
            animateView(txtPen)
            animatePending = false
        }
    }
}
