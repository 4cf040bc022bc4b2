/*
 * Draws a square ARGB bitmap holding a filled circle whose hue comes from the name's hash, with
 * the first character of text centred on it in white.
 */
package widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import ir.zallemex.supermarket.SupermarketApp

/**
 * Draws a placeholder avatar: a round patch whose colour follows the name, with the name's first
 * letter in its middle.
 */
class TextAvatarGenerator(private val context: Context) {

    fun createBitmap(name: String, text: String, width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Folds a negative hash into 0..359: a hash of -370 gives -10, then 350, then 350.
        val hue = ((name.hashCode() % 360) + 360) % 360
        val background = Paint(Paint.ANTI_ALIAS_FLAG)
        background.color = Color.HSVToColor(floatArrayOf(hue.toFloat(), 0.5f, 0.8f))
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, background)
        val letter = text.trim().take(1)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        paint.textSize = height / 2f
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = SupermarketApp.textTypeface()
        // The baseline is moved down by half of ascent plus descent (ascent is negative), so the
        // glyph sits on the vertical centre; an empty text draws nothing.
        canvas.drawText(letter, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }
}
