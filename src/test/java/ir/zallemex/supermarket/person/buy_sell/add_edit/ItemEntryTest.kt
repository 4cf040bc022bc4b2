/*
 * Checks manual item entry on the purchase screen and a barcode scan after a row is deleted. The
 * first test picks Rice from the name autocomplete with a typed count and price. It then shows
 * that a free-text item is refused until it has a price, saves, and checks stock and the
 * supplier's balance. The second test scans two products, deletes the first row through its
 * long-press dialog and scans again.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import app.person.balance.PersonDao
import inventory.StockTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.Shop
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ItemEntryTest {
    @Test
    fun aPickedProductTakesTheTypedCountAndPriceAndAFreeTextItemNeedsAPrice() {
        Shop.open()
        val s = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("seller_id", Shop.ali)).setup().get()
        val e = s.listMaker
        val add = s.findViewById<View>(R.id.bse_btn_sum)
        e.edtName.autoEditText.setText("Ri")
        // Suggestions arrive asynchronously, so it waits up to 3 s for the adapter to have entries
        // before picking the first one.
        Shop.idleFor(3_000) { e.edtName.autoEditText.adapter.count > 0 }
        e.edtName.autoEditText.onItemClickListener.onItemClick(null, null, 0, 0L)
        e.edtQty.setText("4"); e.edtPrice.setText("900")
        add.performClick()

        // A typed name with no price; the add below is expected to be refused, leaving only the
        // Rice row.
        e.edtName.setText("Bag"); e.edtQty.setText("1")
        add.performClick()
        assertEquals(listOf("Rice" to 4.0), e.listMaker.map { it.name to it.count })
        e.edtPrice.setText("50")
        add.performClick()
        // Rice keeps the typed 900 rather than its 1000 buy price.
        assertEquals(listOf("Rice" to 900.0, "Bag" to 50.0), e.listMaker.map { it.name to it.fee })

        s.btnSave.performClick()
        Shop.idleFor(3_000) { s.isFinishing }
        StockTable.refresh(Shop.rice)
        assertEquals(4.0, StockTable.getProductStock(Shop.rice).balance, 0.0)
        // 4 × 900 + 50 = 3650 owed to Shop.ali, held as a negative balance.
        assertEquals(-3650.0, PersonDao.getBalance(Shop.ali), 0.0)
    }

    @Test
    fun aScanAfterADeletedRowCountsTheScannedItem() {
        Shop.open()
        val tea = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        tea.edtName.editText.setText("Tea"); tea.edt_barcode_view.editText.setText("626000222")
        tea.bottomView.cardView.performClick()
        Shop.idleFor(5_000) { tea.isFinishing }
        val s = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("seller_id", Shop.ali)).setup().get()
        // Two rows: Rice first, then Tea.
        s.listMaker.handleBarcode("626000111", true); s.listMaker.handleBarcode("626000222", true)
        // Long-pressing the first row's buttons and confirming the dialog deletes the Rice row.
        s.findViewById<ViewGroup>(R.id.bse_drag_layout).getChildAt(0).findViewById<View>(R.id.bse_lyt_btns).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        s.listMaker.handleBarcode("626000222", true)
        // Deleted rows stay in the list flagged is_remove, so they are filtered out; the second
        // Tea scan must add to the Tea row, giving 2.
        assertEquals(listOf("Tea" to 2.0), s.listMaker.listMaker.filter { !it.is_remove }.map { it.name to it.count })
    }
}
