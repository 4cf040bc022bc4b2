/*
 * Tests the product list through its search bar, category filter, row clicks and bulk delete.
 * `add` saves products through the normal add screen. SQL then moves the two tea products into a
 * new root category. The filter test mirrors a return from the category chooser: it pauses the
 * list, drives the chooser, then resumes the list. After each change the test waits until
 * visibleProducts holds the expected rows and isReady is false, and compares names as sets so row
 * order does not matter.
 */
package ir.zallemex.supermarket.product.product

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategory
import org.junit.Assert.assertEquals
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
class ListProductTest {
    /**
     * Polls the main looper every 20 ms for up to 10 s and returns on timeout without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Only the name is filled in before saving; no other field is set.
     */
    private fun add(name: String) {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        screen.edtName.editText.setText(name)
        screen.bottomView.cardView.performClick()
        idleUntil { screen.isFinishing }
    }

    /**
     * Returns a set so the asserts below ignore row order.
     */
    private fun ActivityListProduct.shown() = visibleProducts.map { it.name }.toSet()

    @Test
    fun theProductListIsSearchedFilteredByGroupAndBulkDeleted() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        listOf("Rice", "Green tea", "Black tea").forEach { add(it) }
        val drinks = ProductCategory.insertRootCategory("Drinks")
        // The LIKE pattern '%tea' matches names ending in "tea", so only "Green tea" and "Black
        // tea" get the Drinks group.
        SupermarketApp.database.execSQL("UPDATE product SET main_group = ? WHERE name LIKE '%tea'", arrayOf<Any>(drinks))

        val screen = Robolectric.buildActivity(ActivityListProduct::class.java).setup()
        val list = screen.get()
        idleUntil { list.visibleProducts.size == 3 && !list.isReady }
        // Upper-case "TEA" still finds both tea rows, so the search ignores case.
        list.searchBar.editText.setText("TEA"); idleUntil { !list.isReady && list.shown().size == 2 }
        assertEquals(setOf("Green tea", "Black tea"), list.shown())
        list.searchBar.editText.setText("green"); idleUntil { !list.isReady && list.shown().size == 1 }
        assertEquals(setOf("Green tea"), list.shown())
        // An empty query brings back all three products.
        list.searchBar.editText.setText("")
        idleUntil { list.visibleProducts.size == 3 && !list.isReady }

        // The list is paused while the chooser runs and resumed after Done. On resume it shows
        // only products in the chosen category.
        list.filterBtn.performClick(); screen.pause()
        val chooser = Robolectric.buildActivity(ActivityChooseCategory::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The first chip in the chooser's flex layout is the only category created above, Drinks.
        chooser.lytMain.flex.getChildAt(0).performClick()
        chooser.findViewById<View>(R.id.txtDone).performClick(); screen.resume()
        idleUntil { list.visibleProducts.size == 2 }
        assertEquals(setOf("Green tea", "Black tea"), list.shown())

        // Gives the RecyclerView a size so its rows are bound before they are clicked.
        val rows = list.recyclerView.recycleView; rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        // ScreenRows.click returns the intent that tapping the named row started; here it opens
        // the view screen.
        assertEquals(ActivityViewProduct::class.java.name, ScreenRows.click(list, "Green tea")!!.component!!.className)
        list.findViewById<View>(R.id.img).performClick() // its placeholder: no image, so the product opens
        assertEquals(ActivityViewProduct::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
        // A long click on the first row and a tap on the second row mark both tea products. The
        // first button in lytChkRowsHolder then opens a dialog, and its positive button deletes
        // the marked products.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.lytBody).performLongClick()
        ScreenRows.click(list, list.visibleProducts[1].name)
        list.findViewById<LinearLayout>(R.id.lytChkRowsHolder).getChildAt(0).performClick(); idleUntil { true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        idleUntil { true }
        // Deleted products stay in the table with remove set, so only Rice still has remove = 0.
        assertEquals(listOf("Rice"), SupermarketApp.database.rawQuery("SELECT name FROM product WHERE remove = 0", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() })
    }

    @Test
    fun aDeletedProductIsNotFoundBySearchAfterwards() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        listOf("Green tea", "Black tea").forEach { add(it) }
        val list = Robolectric.buildActivity(ActivityListProduct::class.java).setup().get()
        idleUntil { list.visibleProducts.size == 2 && !list.isReady }
        val rows = list.recyclerView.recycleView; rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        // The name is read before the delete, because the deleted row leaves visibleProducts.
        val gone = list.visibleProducts[0].name
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.lytBody).performLongClick()
        list.findViewById<LinearLayout>(R.id.lytChkRowsHolder).getChildAt(0).performClick(); idleUntil { true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick(); idleUntil { true }
        // After the delete, searching "tea" must show only the product that was not deleted.
        list.searchBar.editText.setText("tea"); idleUntil { !list.isReady && list.shown().isNotEmpty() }
        assertEquals(setOf("Green tea", "Black tea") - gone, list.shown())
    }
}
