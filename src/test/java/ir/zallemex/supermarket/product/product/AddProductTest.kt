/*
 * Drives the normal add-product screen end to end under Robolectric and checks that a barcode can
 * be saved only once. `add` fills the name and barcode fields, taps the Save card and waits for
 * the screen to finish. `idleFor` pumps the main looper in 50 ms steps until a condition holds or
 * time runs out. The test sets the account and creates the database before anything else, because
 * both saves and the product list read SupermarketApp.database.
 */
package ir.zallemex.supermarket.product.product

import android.graphics.Rect
import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AddProductTest {
    /**
     * The loop always runs at least once, even when done() is already true. It returns quietly on
     * timeout, so the caller's asserts must detect a condition that never came true.
     */
    private fun idleFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Returns the screen so the caller can read isFinishing: a finished screen means the save went
     * through, and one still open means it was refused.
     */
    private fun add(name: String, barcode: String): ActivityAddOrEditProductNormal {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        screen.edtName.editText.setText(name)
        screen.edt_barcode_view.editText.setText(barcode)
        // On a phone the Save card the user taps sits on screen, below the scrolling form.
        val card = screen.bottomView.cardView
        // Right after setup the card may not be measured yet; waiting for a positive height keeps
        // the visibility check below from failing on an unlaid view.
        idleFor(2_000) { card.height > 0 }
        // getGlobalVisibleRect returns true only if some part of the card is visible on screen.
        assertTrue(card.width > 0 && card.height > 0 && card.getGlobalVisibleRect(Rect()))
        card.performClick()
        idleFor(5_000) { screen.isFinishing }
        return screen
    }

    @Test
    fun aProductAddedOnTheAddScreenShowsInTheProductListAndItsBarcodeIsNotTakenTwice() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())

        add("Rice 5kg", "626000111")
        // The second save reuses the first barcode, so this screen stays open and the table still
        // holds exactly one row.
        assertFalse(add("Rice 10kg", "626000111").isFinishing)
        assertEquals(1, SupermarketApp.database.rawQuery("SELECT * FROM product", null).use { it.count })

        val list = Robolectric.buildActivity(ActivityListProduct::class.java).setup().get()
        // The list fills asynchronously, so rows are awaited before the names are compared.
        idleFor(5_000) { list.visibleProducts.isNotEmpty() }
        assertEquals(listOf("Rice 5kg"), list.visibleProducts.map { it.name })
    }
}
