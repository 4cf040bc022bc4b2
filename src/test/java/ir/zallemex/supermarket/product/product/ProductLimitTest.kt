/*
 * Checks the free-plan product cap. Five products are saved through the normal add screen, each
 * screen opening normally. After that, both the normal and the advanced add screens finish during
 * setup. The product count is read with remove = 0.
 */
package ir.zallemex.supermarket.product.product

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
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductLimitTest {
    @Test
    fun onTheFreePlanBothAddScreensCloseOnceFiveProductsExist() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // Each pass first asserts that the screen opened, then waits up to 10 s for the save to
        // finish it.
        for (i in 1..5) {
            val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
            assertFalse(screen.isFinishing)
            screen.edtName.editText.setText("Item $i")
            screen.bottomView.cardView.performClick()
            val end = System.currentTimeMillis() + 10_000
            // Unlike the helpers in the other tests, this loop checks its condition before the
            // first sleep.
            while (!screen.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        }
        assertEquals(5, SupermarketApp.database.rawQuery("SELECT * FROM product WHERE remove = 0", null).use { it.count })

        // A screen that is already finishing right after setup refused to open with five products
        // on file.
        assertTrue(Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(ActivityAddOrEditProductAdvanced::class.java).setup().get().isFinishing)
    }
}
