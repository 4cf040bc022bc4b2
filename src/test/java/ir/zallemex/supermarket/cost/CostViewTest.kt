/*
 * Inserts fund, cost group, cost and withdrawal rows directly, then opens the cost view screen for
 * that cost. It checks that the cost's name, group and fund appear among the screen's texts. It
 * then deletes the cost through the bottom menu and its confirm dialog. Finally it checks that no
 * live cost remains and that the fund's balance returns to zero.
 */
package ir.zallemex.supermarket.cost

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
class CostViewTest {

    /**
     * Generates an id for the table, appends "<table>_id" to the given pairs and returns the id.
     * For example, insert("cost_group", "name" to "Office") writes name plus cost_group_id.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    /**
     * Collects the leaf TextViews depth-first; ViewGroups themselves are never included.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    @Test
    fun aCostShowsItsGroupAndFundAndDeletingItGivesTheMoneyBack() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val fund = insert("fund_acc", "type" to "1", "name" to "Safe")
        val group = insert("cost_group", "name" to "Office")
        val cost = insert("cost", "name" to "Rent", "price" to "1000", "cost_group_id" to "$group", "pay_from_id" to "$fund")
        insert("withdrawal", "fund_acc_id" to "$fund", "price" to "1000", "cost_id" to "$cost")
        // The fund has no deposit, so the 1000 withdrawal alone gives −1000.
        assertEquals(-1000.0, FundAccFieldNames.getFundBalance(fund), 0.001)

        val v = Robolectric.buildActivity(ActivityViewCost::class.java, Intent().putExtra("cost_id", cost)).setup().get()
        val shown = texts(v.lytAll).map { it.text.toString() }
        // The group is matched with contains, allowing other text around its name; on failure, the
        // message lists everything shown.
        assertTrue(shown.toString(), "Rent" in shown && shown.any { it.contains("Office") } && "Safe" in shown)

        // The bottom right text opens the menu dialog.
        v.bottomView.txtRight.performClick()
        // The menu row is found by its remove label; its parent row's container is what receives
        // the click.
        val label = texts(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString() == v.getString(R.string.remove) }
        (label.parent as View).findViewById<View>(R.id.container).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the removal dialog performs the delete.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_positive_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(v.isFinishing)
        // The cost is marked removed rather than left with remove = 0.
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM cost WHERE remove = 0", null).use { it.count })
        // −1000 plus the returned 1000 gives 0.
        assertEquals(0.0, FundAccFieldNames.getFundBalance(fund), 0.001)
    }
}
