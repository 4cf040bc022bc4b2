/*
 * Edits and deletes a saved sale from its view and checks that stock and Sara's balance follow. It
 * then checks that an unsaved sale comes back as a draft. tap() presses a view only after
 * asserting that it has a size and is on screen or inside a NestedScrollView. yes() answers the
 * latest dialog with its positive button.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import app.person.balance.PersonDao
import inventory.StockTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditBuySellTest {
    private fun stock(): Double { StockTable.refresh(Shop.rice); return StockTable.getProductStock(Shop.rice).balance }
    /** As a user sees it: it has a size and lies in the window or in something that scrolls to it. */
    private fun tap(v: View) {
        // A view outside the visible area still passes when an ancestor is a NestedScrollView.
        assertTrue(v.width > 0 && v.height > 0 && (v.getGlobalVisibleRect(Rect()) || generateSequence(v.parent) { it.parent }.any { it is NestedScrollView }))
        v.performClick()
    }
    private fun yes() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aSaleEditedFromItsViewChangesStockAndDebtAndDeletingItUndoesThem() {
        Shop.open()
        // 3 bought, then 2 sold to Sara with 1000 paid: stock is 1 and Sara owes 2 × 1500 − 1000 =
        // 2000.
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3)
        Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 2, pay = "1000")
        val sale = Shop.id("SELECT buy_sell_id FROM buy_sell WHERE buyer_id = ${Shop.sara}")

        val view = Robolectric.buildActivity(ActivityViewBuySell::class.java, Intent().putExtra("buy_sell_id", sale)).setup().get()
        Shop.idleFor(300) { false }
        tap(view.findViewById(R.id.btn_edit))
        // The edit screen is opened from the intent that the Edit button started.
        val edit = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, shadowOf(view).nextStartedActivity).setup().get()
        // The paid amount is loaded back; commas and any decimal part are stripped before
        // comparing.
        assertEquals("1000", edit.edtPayRecive.string.replace(",", "").substringBefore("."))
        // The item count is set directly to 1, so saving gives stock 3 − 1 = 2 and a balance of
        // 1500 − 1000 = 500.
        edit.listMaker.listMaker[0].count = 1.0
        edit.btnSave.performClick()
        Shop.idleFor(3_000) { edit.isFinishing }
        assertEquals(2.0, stock(), 0.0)
        assertEquals(500.0, PersonDao.getBalance(Shop.sara), 0.0)

        tap(view.findViewById(R.id.btn_action))
        // The last row of the action dialog is pressed and then confirmed with yes, after which
        // the view finishes.
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lyt_all).let { it.getChildAt(it.childCount - 1) }.findViewById<View>(R.id.container).performClick()
        yes()
        Shop.idleFor(3_000) { view.isFinishing }
        // With the sale gone, stock is back to the 3 bought.
        assertEquals(3.0, stock(), 0.0)
        assertEquals(-1000.0, PersonDao.getBalance(Shop.sara), 0.0) // her receipt stays as credit
    }

    @Test
    fun anUnsavedSaleIsOfferedBackAsADraftOnce() {
        Shop.open()
        // One Rice is scanned and the screen is destroyed without saving.
        val first = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("buyer_id", Shop.sara)).setup()
        first.get().listMaker.handleBarcode("626000111", true)
        first.pause().stop().destroy()

        val again = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("buyer_id", Shop.sara)).setup().get()
        Shop.idleFor(300) { false }
        // The second opening asks about the draft, and the positive answer restores Rice.
        yes()
        assertEquals(listOf("Rice"), again.listMaker.listMaker.map { it.name })
        // A third opening, with no dialog answered, starts with an empty list.
        val third = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("buyer_id", Shop.sara)).setup().get()
        assertTrue(third.listMaker.listMaker.isEmpty())
    }
}
