/*
 * Checks the cost payment rules on a fund built straight into the tables: a fund_acc row plus a
 * deposit of 100, set as the default. A cost above the balance raises a confirm dialog before
 * anything is written; confirming saves it anyway and the balance goes negative. Later edits must
 * replace the cost's withdrawal rather than add to it, and a price of 0 must leave no live
 * withdrawal.
 */
package ir.zallemex.supermarket.cost

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CostRulesTest {

    /**
     * Pumps the main looper in 20 ms steps for up to ten seconds, or until done() is true; it does
     * not fail on its own when time runs out.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun count(sql: String) = SupermarketApp.database.rawQuery(sql, null).use { it.count }

    /**
     * Opens the cost in edit mode, sets the new price, saves, and waits for the screen to finish.
     */
    private fun edit(costId: Long, price: String) {
        val e = Robolectric.buildActivity(ActivityAddOrEditCost::class.java, Intent().putExtra("cost_id", costId)).setup().get()
        e.costPrice.setText(price)
        e.bottomView.cardView.performClick()
        idleUntil { e.isFinishing }
    }

    @Test
    fun aCostAboveTheFundBalanceAsksFirstAndEditingItsPriceMovesTheWithdrawal() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val fund = TableOps.generateId("fund_acc")
        TableOps.insertRow("fund_acc", arrayListOf(KeyValue("fund_acc_id", "$fund"), KeyValue("type", "1"), KeyValue("name", "Safe")), true)
        TableOps.insertRow("deposit", arrayListOf(KeyValue("fund_acc_id", "$fund"), KeyValue("price", "100")), true)
        FundAccFieldNames.setDefault(fund)

        val add = Robolectric.buildActivity(ActivityAddOrEditCost::class.java).setup().get()
        add.costName.setText("Rent"); add.costPrice.setText("300")
        add.bottomView.cardView.performClick()
        // The save stops at a confirm dialog, because 300 exceeds the fund's 100.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Until the dialog is confirmed, no cost row exists.
        assertEquals(0, count("SELECT * FROM cost"))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_positive_button).performClick()
        idleUntil { add.isFinishing }
        // 100 − 300 = −200: confirming pays the cost in full despite the short balance.
        assertEquals(-200.0, FundAccFieldNames.getFundBalance(fund), 0.001)

        val costId = SupermarketApp.database.rawQuery("SELECT cost_id FROM cost", null).use { it.moveToFirst(); it.getLong(0) }
        edit(costId, "50")
        // 100 − 50 = 50, so the 300 withdrawal was replaced. Adding a new one would have given 100
        // − 300 − 50 = −250.
        assertEquals(50.0, FundAccFieldNames.getFundBalance(fund), 0.001)
        edit(costId, "0")
        // Rows with remove = 0 are the live ones. A price of 0 leaves none, and the balance
        // returns to the bare 100 deposit.
        assertEquals(0, count("SELECT * FROM withdrawal WHERE remove = 0"))
        assertEquals(100.0, FundAccFieldNames.getFundBalance(fund), 0.001)
    }
}
