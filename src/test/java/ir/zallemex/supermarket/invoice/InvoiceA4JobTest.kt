/*
 * Opens the A4 invoice for the shared test sale. It checks that the buyer, both item names and the
 * 680 total are shown, and that every header cell has width and lies inside the table. It then
 * presses share. First, Robolectric's content resolver is told the id of the next media insert and
 * given a stream for that image URI. The test can then see the bytes written to the gallery and
 * read the share chooser's inner intent.
 */
package ir.zallemex.supermarket.invoice

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InvoiceA4JobTest {

    /**
     * Depth-first list of the text of every TextView under the view; other leaves are skipped.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun theA4InvoiceOfASaleShowsItsRowsAndIsSharedAsAnImage() {
        val sale = InvoiceTestData.sale()
        val a4 = Robolectric.buildActivity(ActivityInvoiceA4::class.java, Intent().putExtra("buy_sell_id", sale)).setup().get()
        // Layout runs on the main looper, so the test waits for a non-zero width before it reads
        // text or positions.
        InvoiceTestData.idleUntil { a4.lytInvoice.width > 0 }
        val shown = texts(a4.lytInvoice)
        assertTrue(shown.toString(), shown.any { it.contains("Ali") } && "Tea" in shown && "Sugar" in shown)
        assertTrue(shown.toString(), shown.any { it.contains("680") })
        val header = a4.tableView.getChildAt(0) as TableRow // every column, "final amount" too, on the invoice and its image
        // Each header cell must have a positive width, start at or after 0 and end within the
        // table's width.
        assertTrue((0 until header.childCount).map { header.getChildAt(it) }.all { it.left >= 0 && it.right <= a4.tableView.width && it.width > 0 })
        assertTrue(a4.tableView.right <= a4.lytInvoice.width)

        val gallery = ByteArrayOutputStream()
        // Both calls must come before the click. The insert is then given id 1, and writes to that
        // URI go into the gallery stream, which is why its size is checked afterwards.
        shadowOf(a4.contentResolver).setNextDatabaseIdForInserts(1)
        shadowOf(a4.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery)
        a4.findViewById<View>(R.id.lytShare).performClick()
        assertTrue(gallery.size() > 0)
        // The started activity is a chooser; the actual send intent is carried in its
        // EXTRA_INTENT.
        val send = shadowOf(a4).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) != null)
    }
}
