/*
 * Follows a sale from its view screen to the mini invoice, with the paper size stored as 8 first.
 * Clicking the invoice row shows a dialog, and its positive button starts the A4 screen, which
 * starts the mini screen in turn. The mini invoice must show the total and the buyer and lay Tea's
 * six cells on one line inside the table. Sharing must write a JPEG to the external cache and
 * offer it through a content URI under the app's provider. With Bluetooth connect granted, print
 * must start the printer scan screen for a result.
 */
package ir.zallemex.supermarket.invoice

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.data.PaperSizePrefs
import buysell.BuySellRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.activity.ScreenRows
import tools.thermal_printer.ui.ActivityScanPrinter
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InvoiceMiniJobTest {

    @Test
    fun theMiniInvoiceShowsTheDebtIsSharedAsAnImageAndPrintingLooksForAPrinter() {
        val sale = InvoiceTestData.sale()
        // Stored before any screen opens, because the A4 screen started below is expected to hand
        // over to the mini screen from this setting.
        PaperSizePrefs.setPaperSize(8)
        // The sale's invoice, clicked in its view, asks how to show it; "view" opens it on the mini paper stored.
        val view = Robolectric.buildActivity(ActivityViewBuySell::class.java, Intent().putExtra("buy_sell_id", sale)).setup().get()
        // The invoice row is found by the first line of the text the repository builds for this
        // sale, so the click follows any change in that text.
        ScreenRows.click(view, BuySellRepository.buildInvoiceText(sale).lines().first())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        // Each screen is built from the intent the previous one recorded, which chains view, A4
        // and mini screens as the app launches them.
        val a4 = Robolectric.buildActivity(ActivityInvoiceA4::class.java, shadowOf(view).nextStartedActivity).setup().get()
        val mini = Robolectric.buildActivity(ActivityInvoiceMini::class.java, shadowOf(a4).nextStartedActivity).setup().get()
        InvoiceTestData.idleUntil { mini.lytAll.width > 0 }
        assertTrue(mini.txtLastSum.text.toString(), mini.txtLastSum.text.contains("680"))
        assertTrue(mini.txtBuyerName.text.toString(), mini.txtBuyerName.text.contains("Ali"))
        val tea = mini.tableView.getChildAt(2) as ViewGroup // after the header and a bar: Tea's cells side by side on the receipt
        val cells = listOf(R.id.txtIndex, R.id.txtItemName, R.id.txtQuantity, R.id.txtUnitPrice, R.id.txtOff, R.id.txtTotal).map { tea.findViewById<TextView>(it) }
        assertEquals("Tea", cells[1].text.toString())
        // Equal tops mean no cell wrapped to another line; a positive width and a right edge
        // within the table mean each cell is shown.
        assertTrue(cells.all { it.top == cells[0].top && it.width > 0 && it.right <= mini.tableView.width })

        mini.findViewById<View>(R.id.lytShare).performClick()
        val chooser = shadowOf(mini).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The authority must be the package name followed by .provider.
        assertEquals(mini.packageName + ".provider", uri.authority)
        assertTrue(File(mini.externalCacheDir, "mini_invoice.jpg").length() > 0)

        // Granted before the click; the test then expects print to start the scan screen for a
        // result.
        shadowOf(mini.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        mini.findViewById<View>(R.id.lytPrint).performClick()
        assertEquals(ActivityScanPrinter::class.java.name, shadowOf(mini).nextStartedActivityForResult.intent.component!!.className)
    }
}
