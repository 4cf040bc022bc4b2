/*
 * Checks ActivityLastChanges: a person saved with a debit appears there together with its payment
 * row and opens the person view, and invoices from a seller and to a buyer are titled as purchase
 * and sale.
 */
package ir.zallemex.supermarket

import android.content.Intent
import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.person.buy_sell.Shop
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LastChangesTest {
    /**
     * Sleeps and drains the main looper at least once, then repeats until done holds or ms
     * milliseconds pass; the caller asserts afterwards.
     */
    private fun idle(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    @Test
    fun aPersonAddedWithADebitShowsInTheLastChangesWithItsPayment() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val person = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        person.edtName.editText.setText("Ali"); person.edtDebit.editText.setText("5000")
        // Tapping the bottom card saves the form; the screen finishing marks the save as done.
        person.bottomView.cardView.performClick(); idle(5_000) { person.isFinishing }

        val changes = Robolectric.buildActivity(ActivityLastChanges::class.java).setup().get()
        idle(5_000) { changes.shownItems.isNotEmpty() }
        val mine = changes.shownItems.filter { it.title.endsWith(": Ali") }.map { it.tableName }
        // The debit adds a pay_recive row beside the person row, both titled with the person's
        // name; sorting makes the check order-free.
        assertEquals(listOf("pay_recive", "person"), mine.sorted())
        // ScreenRows.click returns the Intent the tapped row starts, here the view of the saved
        // person.
        val ali = ScreenRows.click(changes, changes.shownItems.first { it.tableName == "person" }.title)!!
        assertEquals(ActivityViewPerson::class.java.name, ali.component!!.className)
    }

    @Test
    fun aPurchaseAndASaleAreNamedSoInTheLastChanges() {
        Shop.open()
        // An invoice with seller_id is listed as a purchase, one with buyer_id as a sale.
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3)
        Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 1)
        val changes = Robolectric.buildActivity(ActivityLastChanges::class.java).setup().get()
        idle(5_000) { changes.shownItems.isNotEmpty() }
        val invoices = changes.shownItems.filter { it.tableName == "buy_sell" }.map { it.title }.toSet()
        assertEquals(setOf(changes.getString(R.string.inserted_purchase_invoice) + " : Ali", changes.getString(R.string.inserted_sell_invoice) + " : Sara"), invoices)
    }
}
