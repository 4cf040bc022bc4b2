/*
 * Drives a sale to Shop.sara whose cash receipt and cheque are entered from the sale screen. It
 * checks that both are held as drafts, move no fund money, and are finalized only when the sale is
 * saved. The test records a purchase, scans two Rice on the sale screen, and opens the payment and
 * cheque screens by replaying the intents the sale screen starts. It then saves the sale and
 * checks drafts, the person's balance and the fund.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.content.Intent
import app.person.balance.PersonDao
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SalePaymentTest {
    @Test
    fun aReceiptAndAChequeAddedFromTheSaleScreenStayDraftsUntilTheSaleIsSaved() {
        Shop.open()
        // Records a purchase of 3 Rice from Shop.ali first; fund0 is read after it, so that
        // purchase plays no part in the later fund comparisons.
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3)
        val fund0 = FundAccFieldNames.getFundBalance(FundAccFieldNames.getDefaultFundId())
        val sell = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("buyer_id", Shop.sara)).setup()
        val s = sell.get()
        repeat(2) { s.listMaker.handleBarcode("626000111", true) }
        // Waits the full 300 ms, since the condition is always false, so queued main-thread work
        // runs after the two scans.
        Shop.idleFor(300) { false }
        // The last child of the button row opens the receipt screen; its started intent is
        // replayed into a real activity on the next line.
        s.payFlexView.lytBtn.let { it.getChildAt(it.childCount - 1) }.performClick()
        val pay = Robolectric.buildActivity(ActivityAddOrEditPayRecive::class.java, shadowOf(s).nextStartedActivity).setup().get()
        pay.edtPay.setText("600")
        pay.bottomView.cardView.performClick()
        Shop.idleFor(3_000) { pay.isFinishing }
        assertEquals(1L, Shop.id("SELECT COUNT(*) FROM pay_recive WHERE is_draft = '1'"))
        // A draft receipt leaves the default fund untouched.
        assertEquals(fund0, FundAccFieldNames.getFundBalance(FundAccFieldNames.getDefaultFundId()), 0.0)

        s.chequeFlexView.lytBtn.let { it.getChildAt(it.childCount - 1) }.performClick()
        val cheque = Robolectric.buildActivity(ActivityAddOrEditCheque::class.java, shadowOf(s).nextStartedActivity).setup().get()
        cheque.chequePrice.setText("400"); cheque.chequeNumber.setText("5511")
        cheque.bottomView.cardView.performClick()
        Shop.idleFor(3_000) { cheque.isFinishing }
        assertEquals(1L, Shop.id("SELECT COUNT(*) FROM cheque WHERE is_draft = '1'"))

        // Takes the sale screen through pause and resume before saving, as when returning to it
        // from another screen.
        sell.pause().resume()
        s.btnSave.performClick()
        Shop.idleFor(3_000) { s.isFinishing }
        assertTrue(s.isFinishing)
        assertEquals(0L, Shop.id("SELECT COUNT(*) FROM pay_recive WHERE is_draft = '1'"))
        assertEquals(0L, Shop.id("SELECT COUNT(*) FROM cheque WHERE is_draft = '1'"))
        // Two Rice at the sell price of 1500 make 3000; less the 600 cash and the 400 cheque, that
        // leaves 2000 on Shop.sara.
        assertEquals(2000.0, PersonDao.getBalance(Shop.sara), 0.0)
        // Only the 600 cash reaches the fund; the cheque does not.
        assertEquals(fund0 + 600.0, FundAccFieldNames.getFundBalance(FundAccFieldNames.getDefaultFundId()), 0.0)
    }
}
