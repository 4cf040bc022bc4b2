/*
 * Edits an existing transfer three times and checks both funds' balances after each save. A
 * transfer is a withdrawal row and a deposit row that point at each other. A zero amount must be
 * refused with the field error, leaving the deposit at 400. An amount of 250 must update both
 * sides. Clearing the source fund and saving must leave no live deposit and zero in the safe,
 * while the till keeps its -250 withdrawal.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferEditTest {

    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        // Generates the row's id and appends it as the table-name-plus-_id column after the
        // caller's pairs, then returns the id.
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    /**
     * Opens the withdrawal editor on a stored row, applies the change and presses save. It then
     * idles until done is true or ten seconds pass. Each call builds a new activity, so every edit
     * starts from what the previous save stored.
     */
    private fun edit(withdrawal: Long, change: (ActivityAddOrEditWithdrawal) -> Unit, done: (ActivityAddOrEditWithdrawal) -> Boolean) {
        val w = Robolectric.buildActivity(ActivityAddOrEditWithdrawal::class.java, Intent().putExtra("withdrawal_id", withdrawal)).setup().get()
        change(w)
        w.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!done(w) && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Counts only deposits whose remove flag is 0, so rows flagged as removed are not counted.
     */
    private fun liveDeposits() = SupermarketApp.database.rawQuery("SELECT * FROM deposit WHERE remove = 0", null).use { it.count }

    @Test
    fun editingATransferKeepsItsDepositInStepAndClearingTheFundRemovesIt() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val till = insert("fund_acc", "type" to "1", "name" to "Till")
        val safe = insert("fund_acc", "type" to "1", "name" to "Safe")
        // The deposit id is generated before either row exists. This lets the withdrawal point at
        // the deposit and the deposit point back at the withdrawal.
        val deposit = TableOps.generateId("deposit")
        val withdrawal = insert("withdrawal", "fund_acc_id" to "$till", "price" to "400", "deposit_id" to "$deposit")
        insert("deposit", "fund_acc_id" to "$safe", "price" to "400", "withdrawal_id" to "$withdrawal", "deposit_id" to "$deposit")

        // Waits for the field error rather than for finishing, because a refused amount keeps the
        // screen open.
        edit(withdrawal, { it.edt_withdrawal.setText("0") }) { it.edt_withdrawal.txtError.visibility == View.VISIBLE }
        assertEquals(400.0, FundAccFieldNames.getFundBalance(safe), 0.001)

        // After a change to 250 the till goes from 0 to -250 and the safe from 400 to 250; the two
        // sides move together.
        edit(withdrawal, { it.edt_withdrawal.setText("250") }) { it.isFinishing }
        assertEquals(-250.0, FundAccFieldNames.getFundBalance(till), 0.001)
        assertEquals(250.0, FundAccFieldNames.getFundBalance(safe), 0.001)

        // Presses the last child in the source-fund field's button row to clear the chosen fund.
        // The saved withdrawal then has no deposit side.
        edit(withdrawal, { it.edt_from_fund_acc.lytBtn.getChildAt(it.edt_from_fund_acc.lytBtn.childCount - 1).performClick() }) { it.isFinishing }
        assertEquals(0, liveDeposits())
        assertEquals(0.0, FundAccFieldNames.getFundBalance(safe), 0.001)
        assertEquals(-250.0, FundAccFieldNames.getFundBalance(till), 0.001)
    }
}
