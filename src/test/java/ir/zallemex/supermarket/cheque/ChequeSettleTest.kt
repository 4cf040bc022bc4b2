/*
 * Robolectric test of settling cheques from their view screen. settle opens a cheque, picks the
 * third action of its second selector and answers the confirmation with the given button; status
 * reads is_passed back. A paid cheque is confirmed and must become a withdrawal from its bank
 * account. A received one is cancelled and must get no deposit.
 */
package ir.zallemex.supermarket.cheque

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
import tools.custom_views.my_selector.MySelector

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChequeSettleTest {

    /**
     * Rows go in with a generated <table>_id, whose value is returned for later rows to refer to.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    /** Opens the cheque, picks "enter deposit" among its actions and answers the confirmation with [button]. */
    private fun settle(cheque: Long, button: Int) {
        val view = Robolectric.buildActivity(ActivityViewCheque::class.java, Intent().putExtra("cheque_id", cheque)).setup().get()
        val actions = (0 until view.lytAll.childCount).map { view.lytAll.getChildAt(it) }.filterIsInstance<MySelector>()[1]
        (actions.lytAll.getChildAt(2) as MySelector.SelectorItem).view.performClick()
        // Idling lets the confirmation dialog appear before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<TextView>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status(cheque: Long) = SupermarketApp.database.rawQuery("SELECT is_passed FROM cheque WHERE cheque_id = ?", arrayOf("$cheque")).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun aPaidChequeSettlesIntoAWithdrawalFromItsAccountAndCancellingKeepsAChequeActive() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val person = insert("person", "name" to "Ali")
        val bank = insert("fund_acc", "type" to "2", "name" to "Melli")
        // payer_id -1, a person as receiver, a bank fund and status 1; the test name calls this a
        // paid cheque.
        val paid = insert("cheque", "payer_id" to "-1", "receiver_id" to "$person", "fund_acc_id" to "$bank", "amount" to "1200", "is_passed" to "1")
        settle(paid, R.id.textview_buy_card_positive_button)
        assertEquals(2, status(paid))
        // Settling takes 1200 out of the new bank fund, whose balance starts at 0.
        assertEquals(-1200.0, FundAccFieldNames.getFundBalance(bank), 0.001)

        val received = insert("cheque", "payer_id" to "$person", "receiver_id" to "-1", "amount" to "500", "is_passed" to "3")
        // The negative button cancels: status 3 must become 1, and no deposit row may point at the
        // cheque.
        settle(received, R.id.textview_buy_card_negative_button)
        assertEquals(1, status(received))
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM deposit WHERE cheque_id = ?", arrayOf("$received")).use { it.count })
    }
}
