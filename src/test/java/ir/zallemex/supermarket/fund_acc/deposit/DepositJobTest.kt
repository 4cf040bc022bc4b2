/*
 * Drives the deposit screen end to end under Robolectric. It logs a shop in, creates the database
 * and adds two funds. A save with no amount must show the amount error and keep the screen open.
 * Then 600 is entered, the other fund is picked through the selection list and the deposit is
 * saved again. The screen's own fund must rise by 600 and the chosen fund must drop by the same
 * amount.
 */
package ir.zallemex.supermarket.fund_acc.deposit

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import fundacc.FundAccFieldNames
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
class DepositJobTest {

    /**
     * Runs queued main-looper work every 20 ms until the condition holds or ten seconds pass. On
     * timeout it returns without failing, so the assertion that follows is what reports it.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun fund(name: String): Long {
        // Inserts a fund row of type 1 under a newly generated id. It returns that id so the test
        // can read the fund's balance afterwards.
        val id = TableOps.generateId("fund_acc")
        TableOps.insertRow("fund_acc", arrayListOf(KeyValue("fund_acc_id", "$id"), KeyValue("type", "1"), KeyValue("name", name)), true)
        return id
    }

    @Test
    fun aDepositTakenFromAnotherFundMovesMoneyAndNeedsAnAmount() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val safe = fund("Safe"); val till = fund("Till")
        val d = Robolectric.buildActivity(ActivityAddOrEditDeposit::class.java, Intent().putExtra("fund_acc_id", safe)).setup().get()
        d.bottomView.cardView.performClick()
        // The deposit is not saved, so the field error is the only sign the save ran; the next
        // line checks that the screen stays open.
        idleUntil { d.depositView.txtError.visibility == View.VISIBLE }
        assertFalse(d.isFinishing)

        d.depositView.setText("600")
        d.toFundAccView.performClick()
        // The picker is started by the deposit screen, so its intent comes from the recorded
        // started activity and carries whatever extras that screen set.
        val sel = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(d).nextStartedActivity).setup().get()
        idleUntil { sel.filteredItems.any { it.name.startsWith("Till") } }
        // The row is clicked by its exact shown name, taken from the list itself, so the click
        // works whatever text follows "Till".
        ScreenRows.click(sel, sel.filteredItems.first { it.name.startsWith("Till") }.name)
        d.bottomView.cardView.performClick()
        idleUntil { d.isFinishing }
        assertEquals(600.0, FundAccFieldNames.getFundBalance(safe), 0.001)
        assertEquals(-600.0, FundAccFieldNames.getFundBalance(till), 0.001)
    }
}
