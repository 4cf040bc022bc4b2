/*
 * Checks the bulk price-change tool on a phone-sized screen. Each test creates a database, then
 * adds two products through the real add-product screen. It opens the tool through the main
 * screen's Tools sheet and picks a mode and values. It applies them through the confirmation
 * dialog and reads sell prices straight from the product table. Prices are compared as an ordered
 * list, Rice before Tea.
 */
package tools.activity

import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone: the rows show below the form
class PriceChangeTest {
    /**
     * Runs everything queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Saves a product the way a user would, then polls for up to 10 seconds for the screen to
     * finish; it does not assert, so a save that never finishes shows up later as wrong row counts
     * or prices.
     */
    private fun addProduct(name: String, sellPrice: String) {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        screen.edtName.editText.setText(name); screen.edt_sell_price.setText(sellPrice)
        screen.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
    }

    /** Taps apply and confirms the warning the screen asks first. */
    private fun apply(screen: ActivityPriceChange) {
        // The first tap only raises the warning dialog; nothing is changed until its positive
        // button is pressed.
        screen.bottomView.cardView.performClick(); idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick(); idle()
    }

    /**
     * Ordered by name so the list is always Rice then Tea; use closes the cursor even if reading
     * fails.
     */
    private fun sellPrices() = SupermarketApp.database.rawQuery("SELECT sell_price FROM product ORDER BY name", null).use {
        val prices = ArrayList<Double>(); while (it.moveToNext()) prices.add(it.getDouble(0)); prices
    }

    @Test
    fun aPercentRaiseChangesTheSellPriceOfAllProductsButANegativeResultChangesNothing() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        // Each test builds its own database after setting the account, so products from one test
        // cannot reach the other.
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        addProduct("Rice", "1000"); addProduct("Tea", "2000")

        val screen = ScreenRows.fromToolsSheet<ActivityPriceChange>(R.string.price_change).setup().get()
        // Both saved products must appear as rows before any change is tried.
        assertEquals(2, screen.items.size)
        // Clicking the Rice row must open the product view, which shows the rows are wired to
        // their products.
        assertEquals(ActivityViewProduct::class.java.name, ScreenRows.click(screen, "Rice")!!.component!!.className)
        screen.priceSpinner.setItemToShow(screen.sellOptionId)
        // Per the test's name, this selection is the percent change; with side 1 and 150 the
        // result would fall below zero, so apply must leave 1000 and 2000 as they were.
        screen.type_selector.selectItemAt(2, false)
        screen.side_selector.selectItemAt(1, false)
        screen.edtPrice.setText("150")
        apply(screen)
        assertEquals(listOf(1000.0, 2000.0), sellPrices())

        screen.side_selector.selectItemAt(0, false)
        screen.edtPrice.setText("10")
        apply(screen)
        // With side 0 and 10 percent, 1000 × 1.10 = 1100 and 2000 × 1.10 = 2200; both products
        // change, not just one.
        assertEquals(listOf(1100.0, 2200.0), sellPrices())
    }

    @Test
    fun aNewPriceTypedForOneProductLeavesTheOtherProductsPriceAsItWas() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        addProduct("Rice", "1000"); addProduct("Tea", "2000")

        val screen = ScreenRows.fromToolsSheet<ActivityPriceChange>(R.string.price_change).setup().get()
        screen.priceSpinner.setItemToShow(screen.sellOptionId)
        screen.type_selector.selectItemAt(0, false)
        // Advances the main looper clock by 100 ms so delayed work posted after the mode change
        // runs before rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and the cast
        // below would then fail; the phone qualifier keeps the rows on screen.
        val tea = screen.recyclerView.recycleView.findViewHolderForAdapterPosition(screen.items.indexOfFirst { it.name == "Tea" })
        (tea as ActivityPriceChange.PriceAdapter.PriceViewHolder).editPrice1.setText("2500")
        apply(screen)
        // Only Tea's typed value is applied; Rice keeps 1000.
        assertEquals(listOf(1000.0, 2500.0), sellPrices())
    }
}
