/*
 * Builds and shows a color-picker dialog whose settings come from a Builder that starts with
 * defaults and is copied into fixed fields when build runs. show inflates the layout and connects
 * a ColorPickerView, a hex EditText, a preview card and a row of preset swatches. Tapping a swatch
 * writes its hex digits into the text field, HexTextWatcher parses that text into the picker, and
 * the picker's change listener repaints the preview and rewrites the hex text. Confirm dismisses
 * the dialog and reports the picker's current color, while cancel only dismisses. The dialog
 * reference exists only after show has run.
 */
package ui.colorpicker

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.toColorInt
import android.text.Editable
import android.text.TextWatcher
import ir.zallemex.supermarket.R
import java.util.Locale
import tools.AppUtils
import tools.colorpicker.ColorPickerView

/**
 * A dialog to pick a color.
 */
class ColorPickerDialog private constructor(builder: Builder) {
    private val context: Context
    private val color: Int
    /**
     * Stays null until show creates the dialog; dismissDialog and confirmColor dereference it with
     * !!, so they depend on show having run first.
     */
    private var dialog: Dialog? = null
    private val hexVisible: Boolean
    private val alphaEnabled: Boolean
    private val brightnessEnabled: Boolean

    init {
        context = builder.context
        color = builder.getColor()
        hexVisible = builder.isHexEnabled()
        alphaEnabled = builder.isAlphaEnabled()
        brightnessEnabled = builder.isBrightnessEnabled()
    }
    /**
     * A builder to construct a [ColorPickerDialog].
     */
    class Builder(context: Context) {
        val context: Context
        private var color: Int
        private var alphaEnabled: Boolean
        private var brightnessEnabled: Boolean
        private var hexEnabled: Boolean
        /**
         * Each setter returns the same builder so calls can be chained before build.
         */
        fun setColor(color: Int): Builder {
            this.color = color
            return this
        }

        fun getColor(): Int {
            return color
        }

        fun setAlphaEnabled(alphaEnabled: Boolean): Builder {
            this.alphaEnabled = alphaEnabled
            return this
        }

        fun setBrightnessEnabled(brightnessEnabled: Boolean): Builder {
            this.brightnessEnabled = brightnessEnabled
            return this
        }

        fun setHexEnabled(hexEnabled: Boolean): Builder {
            this.hexEnabled = hexEnabled
            return this
        }

        fun isHexEnabled(): Boolean {
            return hexEnabled
        }

        fun isAlphaEnabled(): Boolean {
            return alphaEnabled
        }

        fun isBrightnessEnabled(): Boolean {
            return brightnessEnabled
        }

        /**
         * The dialog copies the builder settings at construction, so later builder calls do
         * not affect a built dialog.
         */
        fun build(): ColorPickerDialog {
            return ColorPickerDialog(this)
        }

        /**
         * These are the values build uses for any setter that is not called: a magenta start
         * color, no alpha control, and brightness control and hex input both enabled.
         */
        init {
            color = Color.MAGENTA
            alphaEnabled = false
            brightnessEnabled = true
            hexEnabled = true
            this.context = context
        }
    }

    /**
     * Each call creates a new Dialog and inflates a fresh layout, replacing the stored dialog
     * reference; when the listener is null, confirm only dismisses.
     */
    fun show(view: View?, onColorSelectedListener: OnColorSelectedListener?) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        dialog = Dialog(context)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog!!.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val dialogView = inflater.inflate(R.layout.dialog_colorpicker, null)
        dialog!!.setContentView(dialogView)
        dialog!!.setCanceledOnTouchOutside(true)
        // The context is cast to Activity, so a non-Activity context throws here; the finishing
        // check skips showing a dialog for an activity that is closing, but the views below are
        // still configured.
        if (!(context as Activity).isFinishing) {
            dialog!!.show()
        }
        val colorPreview = dialogView.findViewById<CardView>(R.id.color_preview)
        val colorText = dialogView.findViewById<TextView>(R.id.header_text)
        colorText.text = context.getString(R.string.dialog_title)
        val colorPickerView = dialogView.findViewById<ColorPickerView>(R.id.color_picker_view)
        colorPickerView.setInitialColor(color)
        colorPickerView.setEnabledBrightness(brightnessEnabled)
        colorPickerView.setEnabledAlpha(alphaEnabled)
        colorPickerView.setOnlyUpdateOnTouchEventUp(false)
        // OnColorSelectedListener has an empty onColorChanged, so registering it here delivers
        // nothing during dragging, and the caller only hears about the color through
        // onColorSelected on confirm.
        colorPickerView.addOnColorChangedListener(onColorSelectedListener)
        dialogView.findViewById<View>(R.id.btn_cancel).setOnClickListener { view: View? -> dismissDialog() }
        dialogView.findViewById<View>(R.id.btn_confirm)
            .setOnClickListener { view: View? -> confirmColor(onColorSelectedListener, colorPickerView) }
        val hexText = dialogView.findViewById<EditText>(R.id.txt_hex)
        hexText.visibility = if (hexVisible) View.VISIBLE else View.GONE
        if (hexVisible) {
            // toHexString gives "0xAARRGGBB" (for example alpha 255, red 18, green 52, blue 86
            // gives "0xFF123456"), and removing "0xFF" leaves "123456"; with any alpha other than
            // 255 the full string, including its "0x", stays in the field.
            hexText.setText(
                toHexString(color)
                    .replace("0xFF", "", false)
            )
        }
        // This second listener keeps the preview and the hex field in step with the picker; the
        // fromUser and shouldPropagate flags are passed along but updatePreview does not use them.
        colorPickerView.addOnColorChangedListener { selectedColor: Int, fromUser: Boolean, shouldPropagate: Boolean ->
            updatePreview(
                colorPreview, colorPickerView, hexText, colorText, selectedColor, fromUser, shouldPropagate
            )
        }
        hexText.addTextChangedListener(HexTextWatcher(hexText, colorPickerView))
        hexText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Sets the preview to the builder color so it is correct before the picker reports its
        // first change.
        colorPreview.setCardBackgroundColor(color)
        val customcolorLayout = dialogView.findViewById<LinearLayout>(R.id.cardview_content)
        // Preset swatches in #rrggbb form: each string is parsed for its card color and, when
        // tapped, is written into the hex field without the '#'.
        val colorList: ArrayList<String> = ArrayList<String>()
        colorList.add("#ffffff")
        colorList.add("#000000")
        colorList.add("#ff0000") //red
        colorList.add("#00ff00")
        colorList.add("#0000ff") // blue
        colorList.add("#00ffff")
        colorList.add("#ffff00")
        colorList.add("#ff00ff")
        colorList.add("#b71c1c")
        colorList.add("#880e4f")
        colorList.add("#4a148c")
        colorList.add("#311b92")
        colorList.add("#1a237e")
        colorList.add("#0d47a1")
        colorList.add("#006064")
        colorList.add("#004d40")
        colorList.add("#1b5e20")
        colorList.add("#33691e")
        colorList.add("#827717")
        colorList.add("#f57f17")
        colorList.add("#ff6f00")
        colorList.add("#e65100")
        colorList.add("#bf360c")
        colorList.add("#3e2723")
        colorList.add("#212121")
        colorList.add("#263238")
        for (s in colorList) {
            // Both the size and the corner radius are derived from the same dimension, so a size
            // of 48 gives a radius of 12 (integer division by 4).
            val sizeT: Int = AppUtils.getDimension2(R.dimen.small_icon).toInt()
            val smallCardView = CardView(context)
            smallCardView.setCardBackgroundColor(s.toColorInt())
            // The card must be added before its layoutParams are read, because
            // LinearLayout.addView attaches LinearLayout.LayoutParams, which the cast below relies
            // on.
            customcolorLayout.addView(smallCardView)
            smallCardView.setOnClickListener { view: View? -> applyPresetColor(hexText, s) }
            smallCardView.radius = (sizeT / 4).toFloat()
            val cardViewParams = smallCardView.layoutParams as LinearLayout.LayoutParams
            cardViewParams.height = sizeT
            cardViewParams.width = sizeT
            // The margins are raw pixel values and are not scaled by screen density.
            cardViewParams.setMargins(10, 10, 10, 10)
        }
        // This runs after every view, including the swatch cards, has been added to the dialog
        // view.
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    private fun dismissDialog() {
        dialog!!.dismiss()
    }

    /**
     * The dialog is dismissed before the callback runs, and the reported value is read from the
     * picker at that moment instead of coming from the last change event.
     */
    private fun confirmColor(
        onColorSelectedListener: OnColorSelectedListener?,
        colorPickerView: ColorPickerView
    ) {
        dialog!!.dismiss()
        onColorSelectedListener?.onColorSelected(colorPickerView.color)
    }

    /**
     * The preview card takes the picker's own color, while the hex text and the header text color
     * are derived from selectedColor, and only when the hex field is visible.
     */
    private fun updatePreview(
        colorPreview: CardView,
        colorPickerView: ColorPickerView,
        hexText: EditText?,
        colorText: TextView,
        selectedColor: Int,
        fromUser: Boolean,
        shouldPropagate: Boolean
    ) {
        colorPreview.setCardBackgroundColor(colorPickerView.color)
        if (hexVisible) {
            hexText!!.setText(
                toHexString(selectedColor)
                    .replace("0xFF", "", false)
            )
            // White header text is used for colors that AppUtils.isDarkColor reports as dark, and
            // black otherwise, so the header color is updated only while hex input is shown.
            if (AppUtils.isDarkColor(
                    selectedColor
                ) // if not much bright
            ) {
                colorText.setTextColor(Color.WHITE)
            } else {
                colorText.setTextColor(Color.BLACK) // color is much bright => set to dark
            }
        }
    }

    /**
     * The resulting text change goes through HexTextWatcher, which moves the picker to the preset;
     * for example, "#123456" becomes "123456" and is parsed back as "#123456".
     */
    private fun applyPresetColor(hexText: EditText?, preset: String) {
        hexText!!.setText(preset.replace("#", "", false))
    }

    /**
     * Each channel is formatted as two uppercase hex digits in alpha, red, green, blue order, so
     * the result is always "0x" followed by eight digits.
     */
    private fun toHexString(color: Int): String {
        val a = Color.alpha(color)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return String.format(Locale.getDefault(), "0x%02X%02X%02X%02X", a, r, g, b)
    }

    /**
     * Listener that handles user selection of a color.
     */
    abstract class OnColorSelectedListener : OnColorChangedListener {
        /**
         * Called when user selects a color.
         *
         * @param color color selected by the user
         */
        abstract fun onColorSelected(color: Int)
        /**
         * This default does nothing, so subclasses receive only the final selection unless they
         * override it.
         */
        override fun onColorChanged(i: Int, fromUser: Boolean, shouldPropagate: Boolean) {
        }
    }

    /**
     * TextWatcher to receive changes of the Hex TextView.
     */
    class HexTextWatcher(
        private val text: EditText,
        private val colorView: ColorPickerView
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        /**
         * Incomplete or invalid input, such as five digits, makes Color.parseColor throw, and the
         * method returns while leaving the picker unchanged; only six- or eight-digit text after
         * the added "#" moves it.
         */
        override fun afterTextChanged(s: Editable) {
            val color: Int
            color = try {
                Color.parseColor("#" + text.text.toString())
            } catch (e: Exception) {
                return
            }
            // Detaching the watcher around setInitialColor means that any text the picker's
            // listeners write back in response cannot call this watcher again.
            text.removeTextChangedListener(this)
            colorView.setInitialColor(color)
            text.addTextChangedListener(this)
            // Moves the cursor to the end, because text rewritten by the picker's listeners may
            // otherwise leave it at an odd position.
            text.setSelection(text.text.length)
        }
    }

}
