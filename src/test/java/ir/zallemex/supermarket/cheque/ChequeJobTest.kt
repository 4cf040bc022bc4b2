/*
 * Robolectric tests of the add-cheque screen and of settling a received cheque into a fund. The
 * first test picks a payer through the select-list activity and checks that saving without an
 * amount is refused. It then saves and settles the cheque through its view screen into the safe.
 * The second checks that a typed transfer date is stored unchanged. Activities started by a click
 * are built by hand from the recorded intent, and the local idleUntil drains the looper until a
 * condition holds.
 */
package ir.zallemex.supermarket.cheque

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.activity.ScreenRows
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChequeJobTest {

    /**
     * Checks the condition before each round, idles the looper completely and sleeps 20 ms, for at
     * most 10 seconds; unlike the shared idleUntil it takes no time limit.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    @Test
    fun aReceivedChequeSettledIntoAFundBecomesADepositAndNeedsAnAmount() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val person = insert("person", "name" to "Ali")
        val safe = insert("fund_acc", "type" to "1", "name" to "Safe")
        val add = Robolectric.buildActivity(ActivityAddOrEditCheque::class.java).setup().get()
        ScreenRows.click(add, add.getString(R.string.recived))
        add.payerName.performClick()
        // The click only records the picker's intent, so the picker activity is built from it
        // here.
        val payers = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(add).nextStartedActivity).setup().get()
        idleUntil { payers.filteredItems.isNotEmpty() }
        ScreenRows.click(payers, "Ali")
        add.bottomView.cardView.performClick()
        // Saving with no amount must show the price field's error and keep the screen open.
        idleUntil { add.chequePrice.txtError.visibility == View.VISIBLE }
        assertFalse(add.isFinishing)
        add.chequePrice.setText("900"); add.chequeNumber.setText("5511")
        add.bottomView.cardView.performClick()
        idleUntil { add.isFinishing }
        // The amount is compared after CAST to REAL, so the stored text form of 900 does not
        // matter.
        val cheque = SupermarketApp.database.rawQuery("SELECT cheque_id FROM cheque WHERE payer_id = ? AND CAST(amount AS REAL) = 900", arrayOf("$person")).use { it.moveToFirst(); it.getLong(0) }

        val view = Robolectric.buildActivity(ActivityViewCheque::class.java, Intent().putExtra("cheque_id", cheque)).setup().get()
        // The second MySelector on the view screen holds the cheque's actions; its third item
        // settles the cheque.
        val actions = (0 until view.lytAll.childCount).map { view.lytAll.getChildAt(it) }.filterIsInstance<MySelector>()[1]
        (actions.lytAll.getChildAt(2) as MySelector.SelectorItem).view.performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_positive_button).performClick()
        // Confirming starts the fund picker, built from its intent like the payer picker.
        val sel = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(view).nextStartedActivity).setup().get()
        idleUntil { sel.filteredItems.any { it.name.startsWith("Safe") } }
        ScreenRows.click(sel, sel.filteredItems.first { it.name.startsWith("Safe") }.name)
        assertEquals(900.0, FundAccFieldNames.getFundBalance(safe), 0.001)
        // The settled cheque must hold 2 in is_passed.
        assertEquals(2, SupermarketApp.database.rawQuery("SELECT is_passed FROM cheque WHERE cheque_id = ?", arrayOf("$cheque")).use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun aNewReceivedChequeKeepsItsTransferDate() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val person = insert("person", "name" to "Ali")
        // Passing payer_id in the intent fills the payer, so no picker is needed.
        val add = Robolectric.buildActivity(ActivityAddOrEditCheque::class.java, Intent().putExtra("payer_id", person)).setup().get()
        add.chequePrice.setText("900"); add.transfer_data.setText("1403/02/05")
        add.bottomView.cardView.performClick()
        idleUntil { add.isFinishing }
        assertEquals("1403/02/05", SupermarketApp.database.rawQuery("SELECT transfer_date_time FROM cheque WHERE payer_id = ?", arrayOf("$person")).use { it.moveToFirst(); it.getString(0) })
    }
}
