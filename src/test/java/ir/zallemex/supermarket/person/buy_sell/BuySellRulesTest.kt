/*
 * Checks the discount and payment rules on a sale of two scanned Rice to Sara, after Shop.invoice
 * has bought 9 into stock. sale() fills the fixed and percent discount fields and the payment,
 * presses save and waits up to 1.5 s for the screen to finish. A refused sale therefore comes back
 * still open.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.content.Intent
import android.view.View
import app.person.balance.PersonDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BuySellRulesTest {
    private fun sale(off: String, percent: String, pay: String = ""): ActivityAddOrEditBuySell {
        val s = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, Intent().putExtra("buyer_id", Shop.sara)).setup().get()
        // Each scan of this barcode adds one Rice, so two scans make 3000 at 1500 a unit.
        repeat(2) { s.listMaker.handleBarcode("626000111", true) }
        s.edtOff.setText(off); s.edtOffPercent.setText(percent); s.edtPayRecive.setText(pay)
        s.btnSave.performClick()
        Shop.idleFor(1_500) { s.isFinishing }
        return s
    }

    @Test
    fun discountsAreOneKindAtMostAHundredPercentAndOverpayingAsksFirst() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 9)
        // A fixed and a percent discount together are refused, and so is 150 %, so no sale is
        // stored.
        assertFalse(sale("100", "10").isFinishing)
        assertFalse(sale("", "150").isFinishing)
        assertEquals(0L, Shop.id("SELECT COUNT(*) FROM buy_sell WHERE buyer_id = ${Shop.sara}"))

        sale("", "10")
        // 10 % off 3000 leaves 2700.
        assertEquals(2700L, Shop.id("SELECT amount FROM buy_sell WHERE buyer_id = ${Shop.sara}"))

        // 3000 − 300 = 2700, and paying 5000 exceeds it, so a question comes first and the
        // positive answer saves the sale.
        val over = sale("300", "", pay = "5000")
        assertFalse(over.isFinishing)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        Shop.idleFor(1_500) { over.isFinishing }
        // Two debts of 2700 less the 5000 paid leave Sara owing 400.
        assertEquals(2700.0 + 2700.0 - 5000.0, PersonDao.getBalance(Shop.sara), 0.0)
    }
}
