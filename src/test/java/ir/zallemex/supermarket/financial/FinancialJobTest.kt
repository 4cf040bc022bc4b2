/*
 * Inserts three fund_acc rows that carry deposit and withdrawal columns, plus one cost, then opens
 * the financial screen. It waits for the cost's 300 on the first shown tab. Next it picks a cheque
 * filter on the cheques tab and checks that the filter is dropped on switching to the funds tab.
 * The funds tab must list all three rows and total 3,500, and a lowercase search must narrow it to
 * one row showing 2,500.
 */
package ir.zallemex.supermarket.financial

import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ir.zallemex.supermarket.R
import tools.activity.ScreenRows
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinancialJobTest {

    /**
     * Pumps the main looper in 20 ms steps for up to ten seconds, or until done() is true.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Writes the pairs plus a generated "<table>_id"; unlike the other insert helpers, this one
     * does not return the id.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>) {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
    }

    @Test
    fun theFundsTabListsFundsWithTheirTotalAndSearchNarrowsIt() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        insert("fund_acc", "type" to "1", "name" to "Till", "deposit" to "1500", "withdrawal" to "500")
        insert("fund_acc", "type" to "1", "name" to "Safe", "deposit" to "2500", "withdrawal" to "0")
        insert("fund_acc", "type" to "2", "name" to "Melli", "deposit" to "7000", "withdrawal" to "0")
        insert("cost", "name" to "Rent", "price" to "300")
        val f = Robolectric.buildActivity(ActivityFinancial::class.java).setup().get()
        // The screen's first tab shows the single cost's price of 300.
        idleUntil { f.txtInfo.text.contains("300") }
        assertTrue(f.txtInfo.text.toString(), f.txtInfo.text.contains("300"))

        // A cheque kind picked as a filter is dropped with the tab, so search works on the next one.
        (f.mySelector.lytAll.getChildAt(2) as MySelector.SelectorItem).view.performClick()
        idleUntil { f.txtInfo.text.toString() == f.getString(R.string.view_summary_of_cheques) }
        f.btnFilter.performClick()
        // The filter button starts ActivitySelectList; the picker is built from that recorded
        // intent.
        val picker = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(f).nextStartedActivity).setup().get()
        // Taps the row labelled R.string.mp, then leaves the picker with its back control.
        ScreenRows.click(picker, f.getString(R.string.mp)); picker.txtBack.performClick()
        // Exactly one cheque kind is selected before the tab changes.
        assertEquals(1, f.selectedChequeGroups.size)

        (f.mySelector.lytAll.getChildAt(1) as MySelector.SelectorItem).view.performClick()
        // 3,500 = (1500 − 500) + 2500 from the two type 1 rows; the type 2 row's 7000 is not in
        // this figure.
        idleUntil { f.txtInfo.text.contains("3,500") }
        // The list still holds all three fund rows.
        assertEquals(3, f.filteredItems.size)
        assertTrue(f.txtInfo.text.toString(), f.txtInfo.text.contains("3,500"))

        // The lowercase "safe" matches the row named "Safe".
        f.edtSearch.setText("safe")
        idleUntil { f.txtInfo.text.contains("2,500") }
        // Only the matching row remains, and the figure becomes its 2,500.
        assertEquals(1, f.filteredItems.size)
        assertTrue(f.txtInfo.text.toString(), f.txtInfo.text.contains("2,500"))
    }
}
