/*
 * Inserts cheques for one person, opens the financial screen and switches to the tab at selector
 * index 2. It waits until txtInfo shows the cheques summary label, then checks the order of
 * filteredItems and a status label. Finally it opens the totals dialog and checks the per-side and
 * per-status sums.
 */
package ir.zallemex.supermarket.financial

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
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
import tools.custom_views.my_selector.MySelector

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FinancialChequesTest {

    /**
     * Generates the id, adds "<table>_id" to the pairs and returns the id.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    /**
     * Collects the text of every leaf TextView, depth-first.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun theChequesTabSumsReceivedAndToPayChequesByStatusAndSkipsDeletedPersons() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val ali = insert("person", "name" to "Ali")
        insert("cheque", "payer_id" to "$ali", "receiver_id" to "-1", "amount" to "500", "is_passed" to "1", "due_date" to "1403/02/01")
        // This is the only cheque with is_passed 2, and the passed total asserted below is its
        // 300.
        insert("cheque", "payer_id" to "$ali", "receiver_id" to "-1", "amount" to "300", "is_passed" to "2", "due_date" to "1403/09/01")
        insert("cheque", "payer_id" to "-1", "receiver_id" to "$ali", "amount" to "200", "is_passed" to "1", "due_date" to "1403/05/01")
        // Payer 123456 has no person row; its 900 appears neither in the list nor in the totals.
        insert("cheque", "payer_id" to "123456", "receiver_id" to "-1", "amount" to "900", "is_passed" to "1")
        val f = Robolectric.buildActivity(ActivityFinancial::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (f.mySelector.lytAll.getChildAt(2) as MySelector.SelectorItem).view.performClick()
        val end = System.currentTimeMillis() + 10_000
        // The tab's data loads asynchronously, so the test waits up to ten seconds for the summary
        // label.
        while (f.txtInfo.text.toString() != f.getString(R.string.view_summary_of_cheques) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals(listOf(300.0, 200.0, 500.0), f.filteredItems.map { it.amountValue }) // newest due date first, the default
        // A positive line5Color is a resource id; it is resolved to its text and one of the texts
        // must be "Passed".
        assertTrue(f.filteredItems.filter { it.line5Color > 0 }.map { f.getString(it.line5Color) }.contains("Passed"))

        // Clicking the total bar opens the summary dialog.
        f.findViewById<LinearLayout>(R.id.linearTotal).performClick()
        val summary = texts(ShadowDialog.getLatestDialog().findViewById(R.id.linearLayout1)).joinToString("\n")
        val total = f.getString(R.string.text_total)
        // 800 is 500 + 300 from the two cheques the person pays, and 200 is the one cheque they
        // receive.
        assertTrue(summary, summary.contains("$total : 800") && summary.contains("$total : 200"))
        // The passed line sums only the is_passed 2 cheque, giving 300.
        assertTrue(summary, summary.contains(f.getString(R.string.operation_status_passed) + " : 300"))
    }
}
