/*
 * Shows that a transfer cannot be saved when the only store, the default one, is also its
 * destination. A product is saved through the normal product screen and its id is read back as the
 * only product row. The transfer list opened for it starts empty, and its add button starts the
 * transfer screen. The store picker is built from the intent the destination field starts, offers
 * just the default store and closes once its row is tapped. Saving is then refused and in_out
 * stays empty.
 */
package ir.zallemex.supermarket.product.transfer

import android.content.Intent
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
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
import store.StoreTable
import tools.my_selector.other.ActivitySelectList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TransferTest {
    /**
     * Each round sleeps 50 ms and drains the main looper, stopping when done() holds or after ms
     * milliseconds; it never asserts, so callers check afterwards.
     */
    private fun idleFor(ms: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    @Test
    fun aTransferAddedFromTheProductsTransferListCannotGoToItsOwnStoreTheFreePlansOnlyOne() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val product = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        product.edtName.editText.setText("Salt")
        product.bottomView.cardView.performClick()
        idleFor(5_000) { product.isFinishing }
        // Reading the first product row works because the fresh database holds only Salt.
        val productId = SupermarketApp.database.rawQuery("SELECT product_id FROM product", null).use { it.moveToFirst(); it.getLong(0) }

        val list = Robolectric.buildActivity(ActivityTransferList::class.java,
            Intent(RuntimeEnvironment.getApplication(), ActivityTransferList::class.java).putExtra("product_id", productId)).setup().get()
        assertTrue(list.allItems.isEmpty())
        list.findViewById<View>(R.id.add).performClick()
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductTransfer::class.java, shadowOf(list).nextStartedActivity).setup().get()
        screen.edt_count.setText("2")
        screen.edt_to_store_name.performClick()
        val stores = Robolectric.buildActivity(ActivitySelectList::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The picker fills its items after setup.
        idleFor(2_000) { stores.items.isNotEmpty() }
        assertEquals(listOf(StoreTable.getDefaultStoreId()), stores.items.map { it.id })
        // Measuring and laying out the RecyclerView by hand is what creates the view holder at
        // position 0; without it, findViewHolderForAdapterPosition returns null.
        val rows = stores.recyclerView.recycleView; rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.row).performClick()
        assertTrue(stores.isFinishing)

        screen.bottomView.cardView.performClick()
        // Waiting the full second and finding the screen still open shows that the save was
        // refused rather than slow.
        idleFor(1_000) { screen.isFinishing }
        assertFalse(screen.isFinishing)
        // Zero rows also means that saving Salt wrote no movement.
        assertEquals(0, SupermarketApp.database.rawQuery("SELECT * FROM in_out", null).use { it.count })
    }
}
