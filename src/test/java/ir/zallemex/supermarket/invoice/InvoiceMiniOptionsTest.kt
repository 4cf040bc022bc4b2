/*
 * Opens the mini invoice's options dialog and drives its two number fields and its first button
 * directly. A width of 50 must not be stored, while 384 must make the rendered bitmap 384 pixels
 * wide. A text size of 50 followed by the button leaves the paper size reading 1. A size of 12
 * followed by the button stores 12 as the text size and sets the paper size to 8.
 */
package ir.zallemex.supermarket.invoice

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import app.data.PaperSizePrefs
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.SettingTable
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InvoiceMiniOptionsTest {

    @Test
    fun theOptionsSetThePrintWidthAndTextSizeAndIgnoreOutOfRangeValues() {
        val sale = InvoiceTestData.sale()
        val mini = Robolectric.buildActivity(ActivityInvoiceMini::class.java, Intent().putExtra("buy_sell_id", sale)).setup().get()
        InvoiceTestData.idleUntil { mini.lytAll.width > 0 }
        mini.findViewById<View>(R.id.lytOptions).performClick()
        val lyt = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lytAll)
        val views = (0 until lyt.childCount).map { lyt.getChildAt(it) }
        // Destructuring takes the first two MyEditText children in layout order, text size first
        // and then width. Reordering the dialog would swap them without any error.
        val (size, width) = views.filterIsInstance<MyEditText>()

        width.setText("50")
        // -1 is the fallback, so this shows that nothing was stored for a width of 50. No button
        // is pressed, so the value is checked as typed.
        assertEquals(-1, SettingTable.getIntSettingOr("mini_invoice_paper_width", -1))
        width.setText("384")
        // The rendered bitmap takes the stored width: after 384 is typed it is exactly 384 pixels
        // wide.
        assertEquals(384, mini.renderViewToBitmap(mini.lytAll)!!.width)

        size.setText("50")
        views.filterIsInstance<MyBtn>().first().performClick()
        assertEquals(1, PaperSizePrefs.getPaperSize())
        size.setText("12")
        views.filterIsInstance<MyBtn>().first().performClick()
        assertEquals(8, PaperSizePrefs.getPaperSize())
        assertEquals(12f, SettingTable.getFloatSettingOr("mini_invoice_text_size", 0f), 0.001f)
    }
}
