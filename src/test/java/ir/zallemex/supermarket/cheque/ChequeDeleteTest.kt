/*
 * Robolectric test that deleting a settled cheque from its view screen, after the confirmation
 * dialog, also takes its deposit out of the fund's balance. insert writes rows straight into the
 * tables with a generated id. texts flattens a view tree into its TextViews so the menu row can be
 * found by its label.
 */
package ir.zallemex.supermarket.cheque

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
class ChequeDeleteTest {

    /**
     * Generates the next id for the table, adds it under the <table>_id column and returns it for
     * later rows to refer to.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    @Test
    fun deletingASettledChequeAfterConfirmingRemovesItsDeposit() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val ali = insert("person", "name" to "Ali")
        val safe = insert("fund_acc", "type" to "1", "name" to "Safe")
        val cheque = insert("cheque", "payer_id" to "$ali", "receiver_id" to "-1", "amount" to "900", "is_passed" to "2")
        // The deposit points back at the cheque through cheque_id and puts 900 into the safe,
        // which the next line checks.
        insert("deposit", "deposit_id" to "$cheque", "cheque_id" to "$cheque", "fund_acc_id" to "$safe", "price" to "900", "person_id" to "$ali")
        assertEquals(900.0, FundAccFieldNames.getFundBalance(safe), 0.001)

        val v = Robolectric.buildActivity(ActivityViewCheque::class.java, Intent().putExtra("cheque_id", cheque)).setup().get()
        v.bottomView.txtRight.performClick()
        val row = texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString() == v.getString(R.string.delete_cheque) }
        (row.parent as View).findViewById<View>(R.id.container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val yes = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_positive_button)
        assertEquals(v.getString(R.string.confirm_delete), yes.text.toString())
        yes.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(v.isFinishing)
        // Counts only rows whose remove is 0, so the cheque passes whether it is marked removed or
        // deleted.
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM cheque WHERE remove = 0", null).use { it.count })
        // The safe goes from 900 back to 0, showing the deposit no longer counts.
        assertEquals(0.0, FundAccFieldNames.getFundBalance(safe), 0.001)
    }
}
