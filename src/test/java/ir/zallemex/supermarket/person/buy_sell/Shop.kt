/*
 * Builds a logged-in shop database through the real add screens and offers helpers that the
 * buy/sell tests share. open() runs first in each test shown: it creates the database, saves two
 * persons and one product through their screens, then reads their ids into ali, sara and rice by
 * name. idleFor pumps the main looper, id runs a single-value query, and invoice drives the
 * buy/sell screen from opening to save.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.content.Intent
import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A logged-in shop with supplier Ali, customer Sara and Rice (barcode 626000111, buy 1000, sell 1500). */
object Shop {
    /**
     * Zero until open() fills them.
     */
    var ali = 0L; var sara = 0L; var rice = 0L

    /**
     * Sleeps 50 ms and then runs pending main-looper tasks, at least once, until done() is true or
     * ms has passed; it returns quietly on timeout, so callers assert the outcome themselves.
     */
    fun idleFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Returns column 0 of the first row as a Long, or 0 when the query yields no row.
     */
    fun id(sql: String) = SupermarketApp.database.rawQuery(sql, null).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    fun open() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        for (n in listOf("Ali", "Sara")) {
            val p = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
            p.edtName.editText.setText(n); p.bottomView.cardView.performClick()
            // Waits for the screen to finish, which follows a successful save, before the next
            // person is added.
            idleFor(5_000) { p.isFinishing }
        }
        val pr = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        pr.edtName.editText.setText("Rice"); pr.edt_barcode_view.editText.setText("626000111")
        pr.edt_buy_price.editText.setText("1000"); pr.edt_sell_price.editText.setText("1500")
        pr.bottomView.cardView.performClick()
        idleFor(5_000) { pr.isFinishing }
        // Ids are looked up by name after all saves; if a name matched several rows, the first
        // would be taken.
        ali = id("SELECT person_id FROM person WHERE name = 'Ali'")
        sara = id("SELECT person_id FROM person WHERE name = 'Sara'")
        rice = id("SELECT product_id FROM product WHERE name = 'Rice'")
    }

    /** Opens the buy/sell screen as a person's view does, scans Rice [count] times, types [pay] and saves. */
    fun invoice(intent: Intent, count: Int, pay: String = "", number: String? = null): ActivityAddOrEditBuySell {
        // The extra in the intent, seller_id or buyer_id as the tests pass it, decides which side
        // the invoice is on.
        val s = Robolectric.buildActivity(ActivityAddOrEditBuySell::class.java, intent).setup().get()
        idleFor(300) { false }
        repeat(count) { s.listMaker.handleBarcode("626000111", true) }
        // With the default empty pay, nothing is entered as paid.
        s.edtPayRecive.setText(pay)
        if (number != null) s.edtInvoiceNumber.setText(number)
        s.btnSave.performClick()
        // Returns the screen even if it did not finish within 3 s, so callers can check
        // isFinishing.
        idleFor(3_000) { s.isFinishing }
        return s
    }
}
