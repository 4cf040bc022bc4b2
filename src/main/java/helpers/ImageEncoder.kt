package helpers

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * Turns a bitmap into the ESC/POS raster bit image command (GS v 0) that thermal printers print.
 */
class ImageEncoder {

    /**
     * One bit per pixel, 8 pixels per byte, rows padded to whole bytes; a set bit prints black.
     */
    class Raster(val widthBytes: Int, val height: Int, val data: ByteArray)

    /**
     * Pixels darker than the middle grey (or opaque enough) become black dots. A null bitmap gives
     * an empty raster.
     */
    fun toRaster(bitmap: Bitmap?): Raster {
        if (bitmap == null) return Raster(0, 0, ByteArray(0))
        val width = bitmap.width
        val height = bitmap.height
        val widthBytes = (width + 7) / 8
        val data = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)
                val alpha = Color.alpha(pixel)
                val luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000
                if (alpha > 127 && luminance < 128) {
                    val index = y * widthBytes + x / 8
                    data[index] = (data[index].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return Raster(widthBytes, height, data)
    }

    /**
     * ESC @ (reset), GS v 0 with the raster, then a few line feeds so the paper can be torn.
     */
    fun printImage(raster: Raster): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        out.write(raster.widthBytes and 0xFF)
        out.write((raster.widthBytes shr 8) and 0xFF)
        out.write(raster.height and 0xFF)
        out.write((raster.height shr 8) and 0xFF)
        out.write(raster.data)
        out.write(byteArrayOf(0x0A, 0x0A, 0x0A, 0x0A))
        return out.toByteArray()
    }
}
