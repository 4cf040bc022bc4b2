/*
 * Saves edited debit note texts from the draft screen into DebitPrefs, then checks that a sale's
 * note is built from them. It opens a sale's view screen, picks the report row from its action
 * dialog, and reads the note field of the next dialog. The shared helpers logInAndOpenDatabase,
 * idleUntil and latestDialog come from the ir.zallemex.supermarket package.
 */
package ir.zallemex.supermarket.draft

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.media.Constants
import app.settings.DebitPrefs
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.idleUntil
import ir.zallemex.supermarket.latestDialog
import ir.zallemex.supermarket.logInAndOpenDatabase
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MakeDraftTest {
    /**
     * Depth-first search that returns the first view matching p, testing a view before its
     * children. It returns null when nothing matches.
     */
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v
        else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), p) } else null

    @Test
    fun debitNoteTextsEditedOnTheDraftScreenGoIntoTheNoteOfASale() {
        logInAndOpenDatabase()
        val screen = Robolectric.buildActivity(ActivityMakeDraft::class.java).setup().get()
        // The screen opens showing the currently stored sell text.
        assertEquals(DebitPrefs.sellDebit, screen.edtSell.editText.text.toString())
        screen.edtSell.editText.setText("Your purchase from us")
        screen.edtExtensionName.editText.setText("dear,")
        screen.chkAddExtension.isChecked = true
        screen.bottomView.cardView.performClick()
        // The condition is never true, so this call is a plain bounded wait rather than a wait for
        // a state.
        idleUntil(300) { false }
        assertTrue(screen.isFinishing)
        // Saving writes the edited text straight into DebitPrefs.
        assertEquals("Your purchase from us", DebitPrefs.sellDebit)

        val buyer = TableOps.generateId("person")
        TableOps.insertRow("person", arrayListOf(KeyValue("person_id", "$buyer"), KeyValue("name", "Ali")), true)
        val sale = TableOps.generateId("buy_sell")
        // The seller is Constants.SELF_PERSON_ID and the buyer is the person just inserted.
        TableOps.insertRow("buy_sell", arrayListOf(KeyValue("buy_sell_id", "$sale"), KeyValue("buyer_id", "$buyer"), KeyValue("seller_id", "${Constants.SELF_PERSON_ID}"), KeyValue("amount", "500")), true)
        val view = Robolectric.buildActivity(ActivityViewBuySell::class.java, Intent().putExtra("buy_sell_id", sale)).setup().get()
        view.findViewById<View>(R.id.btn_action).performClick()
        idleUntil(300) { false }
        val label = view.getString(R.string.report_profit)
        // The dialog row is found through its report_profit label; its parent row holds the
        // clickable container.
        val row = find(latestDialog().window!!.decorView) { it is TextView && it.text.toString() == label }!!.parent as View
        row.findViewById<View>(R.id.container).performClick()
        idleUntil(300) { false }
        // The note is the first MyEditText in the newest dialog.
        val note = (find(latestDialog().window!!.decorView) { it is MyEditText } as MyEditText).editText.text.toString()
        // Expected: buyer name, a space, the extension text, then the sell text with no separator.
        // startsWith allows more text after it.
        assertTrue(note, note.startsWith("Ali dear,Your purchase from us"))
    }
}
