/*
 * Seeds a transfer directly in the database and checks the withdrawal's view screen. It must show
 * the source fund, the amount and a label naming the destination fund. Tapping that label opens
 * the deposit view, which must show the destination fund and the amount. Tapping its withdrawal
 * row must start a screen with the original withdrawal id. Fields are found through their shown
 * text by walking the view tree, so the checks depend on text and not on view ids.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import widgets.EditFieldView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferViewTest {

    /**
     * Generates the id, adds it as the table-name-plus-_id column after the given pairs and
     * returns it.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    /**
     * Collects every TextView under the view, depth first and in child order. Leaves that are not
     * TextViews contribute nothing.
     */
    private fun texts(v: View): List<TextView> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)

    /** Taps the field that shows [text], as a user taps a row of a view screen. */
    private fun tap(root: View, text: String) {
        // The first exact text match is used, so the tapped text must be unique on the screen. The
        // loop climbs parents to the enclosing EditFieldView and fails with a cast error if it
        // runs out of View ancestors.
        var v: View = texts(root).first { it.text.toString() == text }
        while (v !is EditFieldView) v = v.parent as View
        v.performClick()
    }

    @Test
    fun aTransferShowsOnBothSidesAndEachSideOpensTheOther() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val till = insert("fund_acc", "type" to "1", "name" to "Till")
        val safe = insert("fund_acc", "type" to "1", "name" to "Safe")
        // The deposit id is generated before either row is written so the two rows can reference
        // each other.
        val deposit = TableOps.generateId("deposit")
        val withdrawal = insert("withdrawal", "fund_acc_id" to "$till", "price" to "400", "deposit_id" to "$deposit")
        insert("deposit", "fund_acc_id" to "$safe", "price" to "400", "withdrawal_id" to "$withdrawal", "deposit_id" to "$deposit")

        val w = Robolectric.buildActivity(ActivityViewWithdrawal::class.java, Intent().putExtra("withdrawal_id", withdrawal)).setup().get()
        val shown = texts(w.lytAll).map { it.text.toString() }
        // Built from the same string resources the screen uses, joined by single spaces, so the
        // check follows the current language.
        val label = w.getString(R.string.deposit) + " " + w.getString(R.string.to) + " Safe"
        assertTrue(shown.toString(), "Till" in shown && "400" in shown && label in shown)
        tap(w.lytAll, label)

        // The deposit view is built from the intent the tap started, so it receives exactly the
        // extras the withdrawal view passes.
        val d = Robolectric.buildActivity(ActivityViewDeposit::class.java, shadowOf(w).nextStartedActivity).setup().get()
        val shown2 = texts(d.lytAll).map { it.text.toString() }
        assertTrue(shown2.toString(), shown2.any { it.contains("Safe") } && "400" in shown2)
        tap(d.lytAll, d.getString(R.string.withdrawal))
        // Only the started intent is checked; the withdrawal screen it targets is not built.
        assertEquals(withdrawal, shadowOf(d).nextStartedActivity.getLongExtra("withdrawal_id", 0))
    }
}
