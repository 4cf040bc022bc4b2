/*
 * Inserts a type 2 fund_acc row with one deposit and one withdrawal, then opens the bank account
 * view screen. It checks the credit shown at the bottom and the withdrawal screen opened from the
 * menu. It then deletes the account through the menu's confirm dialog and checks that neither the
 * account nor its deposit stays live.
 */
package ir.zallemex.supermarket.fund_acc.account

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityAddOrEditWithdrawal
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
class BankAccountViewTest {

    /**
     * Generates the id, adds "<table>_id" to the pairs and returns the id.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    /**
     * Collects the leaf TextViews depth-first.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    /** Opens the account's menu and taps the row labelled [label]. */
    private fun menu(v: ActivityViewBankAccount, label: Int) {
        // The bottom right text opens the menu dialog; the row is found by its label, and its
        // parent's container takes the click.
        v.bottomView.txtRight.performClick()
        val row = texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString() == v.getString(label) }
        (row.parent as View).findViewById<View>(R.id.container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aBankAccountShowsItsCreditOpensAWithdrawalAndIsDeletedWithItsTransactions() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val acc = insert("fund_acc", "type" to "2", "name" to "Melli")
        insert("deposit", "fund_acc_id" to "$acc", "price" to "5000")
        insert("withdrawal", "fund_acc_id" to "$acc", "price" to "1200")

        val v = Robolectric.buildActivity(ActivityViewBankAccount::class.java, Intent().putExtra("fund_acc_id", acc)).setup().get()
        val bottom = v.bottomView.txtTitleBottom.text.toString()
        // 5000 − 1200 = 3800, shown with a comma as 3,800 after the credit label.
        assertTrue(bottom, bottom.startsWith(v.getString(R.string.credit)) && bottom.contains("3,800"))

        menu(v, R.string.add_withdrawal)
        // Robolectric records the started intent without running the next activity.
        val next = shadowOf(v).nextStartedActivity
        assertEquals(ActivityAddOrEditWithdrawal::class.java.name, next.component!!.className)
        // The account id travels as a long extra; 0 is returned only when the extra is missing.
        assertEquals(acc, next.getLongExtra("fund_acc_id", 0))

        menu(v, R.string.delete)
        // Confirming the delete dialog removes the account.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_positive_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(v.isFinishing)
        // No live row (remove = 0) is left for this account.
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = ? AND remove = 0", arrayOf("$acc")).use { it.count })
        // The account's deposit is removed along with it.
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM deposit WHERE remove = 0", null).use { it.count })
    }
}
