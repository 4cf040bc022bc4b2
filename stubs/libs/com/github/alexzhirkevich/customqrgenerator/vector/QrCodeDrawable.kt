// Stand-in for custom-qr-generator (io.github.alexzhirkevich:custom-qr-generator), which is not
// served: draws a real QR code, encoded by zxing core, with the options' colours, padding,
// background, logo and corner roundness.
package com.github.alexzhirkevich.customqrgenerator.vector

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.abs
import kotlin.math.min

fun QrCodeDrawable(data: QrData, options: QrVectorOptions): Drawable {
    val hints = mapOf(
        EncodeHintType.MARGIN to 0,
        EncodeHintType.CHARACTER_SET to "UTF-8",
        // A logo hides modules, so it needs the highest error correction.
        EncodeHintType.ERROR_CORRECTION to
            if (options.logo != null) ErrorCorrectionLevel.H else ErrorCorrectionLevel.M
    )
    // Size 0 gives one matrix cell per module.
    val matrix = QRCodeWriter().encode(data.encode(), BarcodeFormat.QR_CODE, 0, 0, hints)
    return QrDrawable(matrix, options)
}

private class QrDrawable(private val matrix: BitMatrix, private val o: QrVectorOptions) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun QrVectorColor.argb(): Int = when (this) {
        is QrVectorColor.Solid -> color
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        o.background?.let { it.bounds = b; it.draw(canvas) }

        val n = matrix.width
        val side = min(b.width(), b.height()).toFloat()
        val cell = side * (1 - 2 * o.padding.coerceIn(0f, .5f)) / n
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        val left = cx - cell * n / 2
        val top = cy - cell * n / 2
        val dark = o.dark.argb()
        // A light colour equal to the dark one would hide the code, so it is then left clear.
        val light = o.light?.argb()?.takeIf { it != dark }

        // The logo sits in the middle over a clear zone of its size plus its padding.
        val logoSide = if (o.logo != null) cell * n * o.logoSize.coerceIn(0f, .5f) else 0f
        val pad = (o.logoPadding as? QrVectorLogoPadding.Natural)?.size ?: 0f
        val zone = logoSide * (1 + pad) / 2
        val round = o.logoShape == QrVectorLogoShape.Circle
        fun inLogo(x: Int, y: Int): Boolean {
            if (zone <= 0f) return false
            val dx = left + (x + .5f) * cell - cx
            val dy = top + (y + .5f) * cell - cy
            return if (round) dx * dx + dy * dy <= zone * zone else abs(dx) <= zone && abs(dy) <= zone
        }
        fun inFinder(x: Int, y: Int) = (x < 7 || x >= n - 7) && y < 7 || x < 7 && y >= n - 7

        paint.style = Paint.Style.FILL
        val r = cell * ((o.pixel as? QrVectorPixelShape.RoundCorners)?.corner ?: 0f).coerceIn(0f, .5f)
        for (y in 0 until n) for (x in 0 until n) {
            if (inFinder(x, y) || inLogo(x, y)) continue
            paint.color = if (matrix[x, y]) dark else light ?: continue
            canvas.drawRoundRect(left + x * cell, top + y * cell, left + (x + 1) * cell, top + (y + 1) * cell, r, r, paint)
        }

        val frameCorner = ((o.frame as? QrVectorFrameShape.RoundCorners)?.corner ?: 0f).coerceIn(0f, .5f)
        val ballCorner = ((o.ball as? QrVectorBallShape.RoundCorners)?.corner ?: 0f).coerceIn(0f, .5f)
        for ((fx, fy) in listOf(0 to 0, n - 7 to 0, 0 to n - 7)) {
            val x0 = left + fx * cell
            val y0 = top + fy * cell
            if (light != null) {
                paint.color = light
                canvas.drawRect(x0, y0, x0 + 7 * cell, y0 + 7 * cell, paint)
            }
            paint.color = dark
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = cell
            val fr = 6 * cell * frameCorner
            canvas.drawRoundRect(x0 + cell / 2, y0 + cell / 2, x0 + 6.5f * cell, y0 + 6.5f * cell, fr, fr, paint)
            paint.style = Paint.Style.FILL
            val br = 3 * cell * ballCorner
            canvas.drawRoundRect(x0 + 2 * cell, y0 + 2 * cell, x0 + 5 * cell, y0 + 5 * cell, br, br, paint)
        }

        o.logo?.let { logo ->
            val h = logoSide / 2
            logo.setBounds((cx - h).toInt(), (cy - h).toInt(), (cx + h).toInt(), (cy + h).toInt())
            canvas.save()
            if (round) canvas.clipPath(Path().apply { addCircle(cx, cy, h, Path.Direction.CW) })
            logo.draw(canvas)
            canvas.restore()
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
