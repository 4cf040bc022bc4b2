/*
 * Walks a pre-invoice through its life using the Shop fixture. Scanning one barcode and saving
 * without a customer must end in a dialog and store nothing. Doing the same from the customer's
 * view must store one pre-invoice. Opening it from the customer's invoice list and scanning again
 * must raise its sum to 3000. The list's options must then turn it into a sale whose save leaves
 * rice stock at 1 and the customer's balance at 3000.
 */
package ir.zallemex.supermarket.invoice.preInvoice

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import app.person.balance.PersonDao
import inventory.StockTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.person.buy_sell.Shop
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreInvoiceJobTest {
    /**
     * Builds the maker from the given intent and feeds the same barcode through its list maker. It
     * then presses save and idles up to three seconds for done. It does not assert that done
     * became true; callers check the result.
     */
    private fun scanAndSave(intent: Intent, done: () -> Boolean) {
        val maker = Robolectric.buildActivity(ActivityPreInvoiceMaker::class.java, intent).setup().get()
        assertEquals(View.GONE, maker.findViewById<View>(R.id.bse_camera_layout).visibility) // till the camera button opens it
        maker.listMaker.handleBarcode("626000111", true)
        maker.findViewById<View>(R.id.btnSave).performClick()
        Shop.idleFor(3_000, done)
    }

    @Test
    fun aPreInvoiceIsListedForItsCustomerEditedAndTurnedIntoASale() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3)
        scanAndSave(Intent()) { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Read through Shop.id, so 0L shows that the save without a customer wrote no pre-invoice.
        assertEquals(0L, Shop.id("SELECT COUNT(*) FROM pre_invoice"))

        // The intent comes from the create-new action on Sara's view, so the maker opens tied to
        // her.
        scanAndSave(ScreenRows.fromPersonView<ActivityPreInvoiceMaker>(Shop.sara, R.string.create_new)) { Shop.id("SELECT COUNT(*) FROM pre_invoice") == 1L }
        val pre = Shop.id("SELECT pre_invoice_id FROM pre_invoice WHERE person_id = ${Shop.sara}")
        var list = Robolectric.buildActivity(ActivityInvoiceList::class.java, Intent().putExtra("person_id", Shop.sara)).setup().get()
        // Clicking the invoice row returns the intent it started, which reopens the stored
        // pre-invoice. The second scan is expected to bring its sum to 3000.
        scanAndSave(ScreenRows.click(list, list.getString(R.string.invoice))!!) { Shop.id("SELECT sum FROM pre_invoice") == 3000L }
        // The list is rebuilt so it loads the edited data. One entry with the original id shows
        // the edit updated the row and did not add another.
        list = Robolectric.buildActivity(ActivityInvoiceList::class.java, Intent().putExtra("person_id", Shop.sara)).setup().get()
        assertEquals(listOf(pre to 3000.0), list.invoices.map { it.id to it.sum })

        ScreenRows.click(list, list.getString(R.string.options))
        // Takes the first option row in the dialog's table and clicks its container, which starts
        // the sale editor.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lytTable).getChildAt(0).findViewById<View>(R.id.container).performClick()
        val sale = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, shadowOf(list).nextStartedActivity).setup().get()
        sale.btnSave.performClick()
        Shop.idleFor(3_000) { sale.isFinishing }
        assertTrue(sale.isFinishing)
        // Refreshed before reading so the stock includes the sale just saved.
        StockTable.refresh(Shop.rice)
        assertEquals(1.0, StockTable.getProductStock(Shop.rice).balance, 0.0)
        assertEquals(3000.0, PersonDao.getBalance(Shop.sara), 0.0)
    }
}
