/*
 * Shared fixture for the invoice tests. idleUntil pumps the main looper until a condition holds.
 * sale() logs the shop in, creates the database and writes a buyer, a sale and two invoice lines,
 * then returns the sale id that the tests pass to the invoice screens.
 */
package ir.zallemex.supermarket.invoice

import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A logged-in shop with one sale to Ali: 3 x Tea at 200 and 2 x Sugar at 50 less 10 off, 680 in all. */
object InvoiceTestData {

    /**
     * Returns quietly after ten seconds, so callers must check the state they waited for
     * themselves.
     */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Generates the id, appends it as the table-name-plus-_id column after the given pairs and
     * returns it.
     */
    private fun insert(table: String, vararg kv: Pair<String, String>): Long {
        val id = TableOps.generateId(table)
        TableOps.insertRow(table, ArrayList(kv.map { KeyValue(it.first, it.second) } + KeyValue("${table}_id", "$id")), true)
        return id
    }

    fun sale(): Long {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val ali = insert("person", "name" to "Ali")
        // The buyer is the person row just written; have_tax is 0, so no tax is added to the line
        // totals.
        val sale = insert("buy_sell", "buyer_id" to "$ali", "seller_id" to "-1", "have_tax" to "0")
        insert("in_out", "buy_sell_id" to "$sale", "name" to "Tea", "unit" to "box", "fee" to "200", "output" to "3", "invoice_row_id" to "1")
        // With off taken per unit, Sugar is 2 x (50 - 10) = 80, and 3 x 200 = 600 plus 80 gives
        // 680.
        insert("in_out", "buy_sell_id" to "$sale", "name" to "Sugar", "unit" to "kg", "fee" to "50", "off" to "10", "output" to "2", "invoice_row_id" to "2")
        return sale
    }
}
