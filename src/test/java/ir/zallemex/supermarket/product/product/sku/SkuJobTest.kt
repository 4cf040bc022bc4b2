/*
 * Walks the SKU feature end to end under Robolectric. An advanced product is saved first, its id
 * is read from the activity the product screen starts, and that id is passed to every SKU screen.
 * addSku fills and submits the SKU form and waits for one of its outcomes, so the caller can tell
 * an accepted save from a rejected one by isFinishing. After the adds, the database, the SKU list
 * and an edit are checked in that order, because each later screen is built from the intent the
 * previous one started.
 */
package ir.zallemex.supermarket.product.product.sku

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductAdvanced
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SkuJobTest {
    /**
     * Each round sleeps 20 ms and then runs everything queued on the main looper, stopping once
     * done() holds or after 10 seconds; a timeout is not reported here, so the assertion after the
     * wait is what fails.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * The sell price is always 150. The wait ends on any of three outcomes: the screen finishing
     * after a save, the name field showing its error, or a dialog showing.
     */
    private fun addSku(productId: Long, name: String, input: String, buy: String): ActivityAddOrEditSKU {
        val intent = Intent(RuntimeEnvironment.getApplication(), ActivityAddOrEditSKU::class.java).putExtra("product_id", productId)
        val screen = Robolectric.buildActivity(ActivityAddOrEditSKU::class.java, intent).setup().get()
        screen.edt_name.setText(name); screen.edt_input.setText(input); screen.edt_buy_price.setText(buy); screen.edt_sell_price.setText("150")
        screen.bottomView.cardView.performClick()
        idleUntil { screen.isFinishing || screen.edt_name.txtError.visibility == View.VISIBLE || ShadowDialog.getLatestDialog()?.isShowing == true }
        return screen
    }

    @Test
    fun skusOfAnAdvancedProductAreAddedWithTheirOpeningStockAndListed() {
        // Credentials are set before the database is created, and both before any screen is built.
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())

        val product = Robolectric.buildActivity(ActivityAddOrEditProductAdvanced::class.java).setup().get()
        product.edt_name.setText("T-shirt"); product.edt_unit.setText("piece")
        product.bottomView.cardView.performClick()
        idleUntil { product.isFinishing }
        // The saved product's id arrives only as the product_id extra of the activity started
        // after the save; 0 would mean the extra was missing.
        val productId = shadowOf(product).nextStartedActivity.getLongExtra("product_id", 0)
        SupermarketApp.database.rawQuery("SELECT is_advanced_product FROM product WHERE product_id = $productId", null).use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }

        // An empty name must keep the form open, and its input of 1 must never reach stock.
        assertFalse(addSku(productId, "", "1", "1").isFinishing)
        addSku(productId, "T-shirt red", "3", "100")
        addSku(productId, "T-shirt blue", "0", "90")
        // A second SKU with the name of an existing one is refused.
        assertFalse(addSku(productId, "T-shirt red", "0", "90").isFinishing)

        // Only accepted SKUs add opening stock: red 3 + blue 0 = 3.0; had the empty-name attempt
        // been stored, the sum would be 4.
        SupermarketApp.database.rawQuery("SELECT SUM(input) FROM in_out WHERE product_id = $productId", null).use { it.moveToFirst(); assertEquals(3.0, it.getDouble(0), 0.001) }
        val list = Robolectric.buildActivity(ActivitySKUList::class.java, Intent().putExtra("product_id", productId)).setup().get()
        // The list fills after setup, so the wait is for both rows.
        idleUntil { list.filteredItems.size >= 2 }
        assertEquals(setOf("T-shirt red", "T-shirt blue"), list.filteredItems.map { it.name }.toSet())
        val red = list.filteredItems.first { it.name == "T-shirt red" }
        assertEquals(100.0, red.buyPrice, 0.001)

        // ScreenRows.click returns the intent the tapped row started, which then builds the view
        // screen.
        val view = Robolectric.buildActivity(ActivityViewSKU::class.java, ScreenRows.click(list, "T-shirt red")).setup().get()
        view.bottomView.cardView.performClick()
        // The edit screen is built from the view screen's outgoing intent, so it opens on the red
        // SKU.
        val edit = Robolectric.buildActivity(ActivityAddOrEditSKU::class.java, shadowOf(view).nextStartedActivity).setup().get()
        assertEquals("T-shirt red", edit.edt_name.string)
        edit.edt_sell_price.setText("175"); edit.bottomView.cardView.performClick()
        idleUntil { edit.isFinishing }
        // The edit must update red's own row from 150 to 175, not add another.
        SupermarketApp.database.rawQuery("SELECT sell_price FROM sku WHERE sku_id = ${red.skuId}", null).use { it.moveToFirst(); assertEquals(175.0, it.getDouble(0), 0.001) }
    }
}
