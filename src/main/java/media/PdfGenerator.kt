package media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a laid-out view into a PDF file of A4 pages. The view is scaled to the page width and
 * cut into as many pages as its height needs.
 */
object PdfGenerator {

    interface Callback {
        fun onSaved(savedPDFFile: File)
        fun onError(exception: Exception)
    }

    // A4 in PostScript points
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842

    fun generate(view: View, file: File, callback: Callback) {
        try {
            if (view.width == 0 || view.height == 0) throw IllegalStateException("view is not laid out")
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            view.draw(canvas)

            val scale = PAGE_WIDTH.toFloat() / bitmap.width
            // The part of the bitmap that fills one page height
            val sliceHeight = (PAGE_HEIGHT / scale).toInt()
            val document = PdfDocument()
            try {
            var top = 0
            var pageNumber = 1
            while (top < bitmap.height) {
                val bottom = Math.min(top + sliceHeight, bitmap.height)
                val page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
                val src = Rect(0, top, bitmap.width, bottom)
                val dst = Rect(0, 0, PAGE_WIDTH, ((bottom - top) * scale).toInt())
                page.canvas.drawBitmap(bitmap, src, dst, null)
                document.finishPage(page)
                top = bottom
                pageNumber++
            }
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { document.writeTo(it) }
            } finally {
                document.close()
                bitmap.recycle()
            }
            callback.onSaved(file)
        } catch (e: Exception) {
            callback.onError(e)
        }
    }
}
