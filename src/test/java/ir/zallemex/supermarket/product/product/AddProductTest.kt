package ir.zallemex.supermarket.product.product

import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddProductTest {
    private fun idleFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    private fun add(name: String, barcode: String): ActivityAddOrEditProductNormal {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        screen.edtName.editText.setText(name)
        screen.edt_barcode_view.editText.setText(barcode)
        screen.bottomView.cardView.performClick()
        idleFor(5_000) { screen.isFinishing }
        return screen
    }

    @Test
    fun aProductAddedOnTheAddScreenShowsInTheProductListAndItsBarcodeIsNotTakenTwice() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())

        add("Rice 5kg", "626000111")
        assertFalse(add("Rice 10kg", "626000111").isFinishing)
        assertEquals(1, SupermarketApp.database.rawQuery("SELECT * FROM product", null).use { it.count })

        val list = Robolectric.buildActivity(ActivityListProduct::class.java).setup().get()
        idleFor(5_000) { list.visibleProducts.isNotEmpty() }
        assertEquals(listOf("Rice 5kg"), list.visibleProducts.map { it.name })
    }
}
