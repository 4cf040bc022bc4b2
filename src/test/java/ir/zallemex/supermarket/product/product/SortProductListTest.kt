/*
 * Checks the product list's sort dialog. Three products are saved in the order Banana, Apple,
 * Cherry. The list is then sorted by newest, oldest and name. The `sortBy` extension opens the
 * dialog, taps the given row, waits for three loaded rows and returns their names in display
 * order. Each assert therefore depends on the saves happening in that fixed sequence.
 */
package ir.zallemex.supermarket.product.product

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SortProductListTest {
    /**
     * Polls the main looper every 20 ms for up to 10 s and returns on timeout without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    private fun add(name: String) {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        screen.edtName.editText.setText(name)
        screen.bottomView.cardView.performClick()
        idleUntil { screen.isFinishing }
        // The short pause spaces successive saves apart in time, so the newest/oldest orders below
        // have distinct insertion times to sort by.
        Thread.sleep(5)
    }

    /**
     * Per the asserts below, row 0 sorts newest first, row 1 oldest first and row 2 by name.
     */
    private fun ActivityListProduct.sortBy(row: Int): List<String> {
        // idleUntil { true } idles the looper once, enough to show the dialog before its rows are
        // read.
        sortBtn.performClick(); idleUntil { true }
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.rcRowsHolder).getChildAt(row).findViewById<View>(R.id.container).performClick()
        idleUntil { !isReady && visibleProducts.size == 3 }
        return visibleProducts.map { it.name }
    }

    @Test
    fun theSortButtonOrdersRowsByNewestOldestAndName() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        listOf("Banana", "Apple", "Cherry").forEach { add(it) }

        val list = Robolectric.buildActivity(ActivityListProduct::class.java).setup().get()
        idleUntil { !list.isReady && list.visibleProducts.size == 3 }
        // The default order is newest first: Cherry was saved last, so it comes first and Banana
        // comes last.
        assertEquals(listOf("Cherry", "Apple", "Banana"), list.visibleProducts.map { it.name })
        assertEquals(listOf("Banana", "Apple", "Cherry"), list.sortBy(1))
        // Sorting by name gives alphabetical order, independent of save order.
        assertEquals(listOf("Apple", "Banana", "Cherry"), list.sortBy(2))
        assertEquals(listOf("Cherry", "Apple", "Banana"), list.sortBy(0))
    }
}
