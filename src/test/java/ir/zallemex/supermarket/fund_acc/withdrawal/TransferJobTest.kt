/*
 * Creates a transfer from the withdrawal screen. A save with no amount must show the amount error
 * and keep the screen open. Then 400 is entered, a destination fund is chosen through the
 * selection list and the transfer is saved. The selection list must not offer the fund being
 * withdrawn from. Afterwards the till is expected at -400 and the safe at +400, and exactly one
 * withdrawal and deposit pair must reference each other by both ids.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows
import tools.my_selector.other.ActivitySelectList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferJobTest {

    /**
     * Pumps the main looper every 20 ms until the condition holds or ten seconds pass, and returns
     * quietly on timeout.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Adds a type 1 fund with the given name under a generated id and returns the id.
     */
    private fun fund(name: String): Long {
        val id = TableOps.generateId("fund_acc")
        TableOps.insertRow("fund_acc", arrayListOf(KeyValue("fund_acc_id", "$id"), KeyValue("type", "1"), KeyValue("name", name)), true)
        return id
    }

    @Test
    fun aWithdrawalWithADepositFundMovesMoneyBetweenFundsAndNeedsAnAmount() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val till = fund("Till"); val safe = fund("Safe")
        val w = Robolectric.buildActivity(ActivityAddOrEditWithdrawal::class.java, Intent().putExtra("fund_acc_id", till)).setup().get()
        w.bottomView.cardView.performClick()
        idleUntil { w.edt_withdrawal.txtError.visibility == View.VISIBLE }
        assertFalse(w.isFinishing)

        w.edt_withdrawal.setText("400")
        w.edt_from_fund_acc.performClick()
        // The picker's intent is the one the withdrawal screen recorded as started, so it keeps
        // the screen's extras, including anything used to exclude the source fund.
        val sel = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(w).nextStartedActivity).setup().get()
        idleUntil { sel.filteredItems.any { it.name.startsWith("Safe") } }
        // The till is the source here, so it is expected to be left out of the choices.
        assertFalse(sel.filteredItems.any { it.id == till })
        ScreenRows.click(sel, sel.filteredItems.first { it.name.startsWith("Safe") }.name)
        w.bottomView.cardView.performClick()
        idleUntil { w.isFinishing }
        assertEquals(-400.0, FundAccFieldNames.getFundBalance(till), 0.001)
        assertEquals(400.0, FundAccFieldNames.getFundBalance(safe), 0.001)
        // Joins on both links, so a pair counts only if the deposit names the withdrawal and the
        // withdrawal names the deposit. A one-way link would give 0, and a duplicate pair would
        // give 2.
        assertEquals(1, SupermarketApp.database.rawQuery("SELECT * FROM withdrawal w JOIN deposit d ON d.deposit_id = w.deposit_id AND d.withdrawal_id = w.withdrawal_id", null).use { it.count })
    }
}
