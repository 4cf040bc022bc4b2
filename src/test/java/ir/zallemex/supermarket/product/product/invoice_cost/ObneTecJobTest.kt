/*
 * Tests invoice costs end to end: add, list, edit and view. `save` fills name and price, taps Save
 * and waits until the screen either finishes or shows a name error. The list is opened through
 * ScreenRows.fromMainScreen. The edited row is read back with SQL by its invoice_cost_id.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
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
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ObneTecJobTest {
    /**
     * Polls the main looper every 20 ms for up to 10 s and returns on timeout without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * The wait ends on either outcome, so a refused save returns quickly and the caller reads
     * isFinishing.
     */
    private fun save(intent: Intent, name: String, price: String): ActivityAddOrEditObneTec {
        val screen = Robolectric.buildActivity(ActivityAddOrEditObneTec::class.java, intent).setup().get()
        screen.edtName.setText(name); screen.edt_price.setText(price)
        screen.bottomView.cardView.performClick()
        idleUntil { screen.isFinishing || screen.edtName.txtError.visibility == View.VISIBLE }
        return screen
    }

    @Test
    fun invoiceCostsAddedAreListedAndEditedAndNeedAName() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val app = RuntimeEnvironment.getApplication()
        val add = Intent(app, ActivityAddOrEditObneTec::class.java)

        // An empty name is refused even when a price is given, so the screen stays open.
        assertFalse(save(add, "", "100").isFinishing)
        save(add, "Shipping", "2500")
        save(add, "Packing", "300")

        // The list is reached through its entry on the main screen, labelled by R.string.ObneTec.
        val list = ScreenRows.fromMainScreen<ActivityListObneTec>(R.string.ObneTec).setup().get()
        idleUntil { list.filteredItems.size == 2 }
        assertEquals(setOf("Shipping", "Packing"), list.filteredItems.map { it.name }.toSet())
        val shipping = list.filteredItems.first { it.name == "Shipping" }
        // The price typed as "2500" is read back as the double 2500.0.
        assertEquals(2500.0, shipping.price, 0.001)

        // Passing invoice_cost_id opens the existing row for editing, so the update below is read
        // from the same id.
        save(Intent(app, ActivityAddOrEditObneTec::class.java).putExtra("invoice_cost_id", shipping.id), "Shipping fast", "3000")
        SupermarketApp.database.rawQuery("SELECT name, price FROM invoice_cost WHERE invoice_cost_id = ?", arrayOf("${shipping.id}")).use {
            it.moveToFirst(); assertEquals("Shipping fast", it.getString(0)); assertEquals(3000.0, it.getDouble(1), 0.001)
        }

        val view = Robolectric.buildActivity(ActivityViewObneTec::class.java, Intent(app, ActivityViewObneTec::class.java).putExtra("invoice_cost_id", shipping.id)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The view screen stays open for an existing id after one looper pass.
        assertFalse(view.isFinishing)
    }
}
