/*
 * Drives an order through the app screens under Robolectric. Two products are saved, an order is
 * started from the order list, counted up on the pager, saved, found again in the list, opened,
 * and reopened for editing. The shared helpers openShopWithRice, startOrder, idle, views and count
 * set up the data, wait on the main looper and read the database. Each step therefore waits for
 * the screen it acted on before asserting. The database rows and the started intents carry the
 * state from one screen to the next.
 */
package ir.zallemex.supermarket.order

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.activity.ScreenRows

/**
 * Runs on a fixed 360dp by 640dp xhdpi screen, so the check that the bottom bar's words lie inside
 * the window is made against a phone-sized layout.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OrderJobTest {
    @Test
    fun anOrderTakenPageByPageIsSavedListedAndReopenedWithItsCounts() {
        openShopWithRice()
        val tea = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        // The product code is left empty and only a barcode is given; Rice from openShopWithRice
        // and this Tea are the two products the order below starts with.
        tea.edtName.editText.setText("Tea"); tea.edt_product_code.editText.setText(""); tea.edt_barcode_view.editText.setText("222")
        // Saving finishes the screen, so waiting up to 5 s for isFinishing makes sure the row is
        // stored before the list opens.
        tea.bottomView.cardView.performClick(); idle(5_000) { tea.isFinishing }
        val list = Robolectric.buildActivity(ActivityOrderList::class.java).setup().get()
        list.findViewById<View>(R.id.rightButton).performClick()
        assertEquals(ActivityStartCatalog::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        val pager = startOrder("Order one")
        // Sorting makes the check independent of the order in which the pager keeps its items.
        assertEquals(listOf("Rice", "Tea"), pager.selectedItems.map { it.name }.sorted())
        // Each page counts itself out of the two: "1 of 2", "2 of 2".
        assertEquals(setOf("1 از 2", "2 از 2"), views(pager.window.decorView, TextView::class.java).filter { it.id == R.id.txtNumber }.map { it.text.toString() }.toSet())
        // findViewById returns the first matching view, so both taps raise one product's count
        // from 0 to 2.
        pager.findViewById<View>(R.id.imgIncrement).performClick(); pager.findViewById<View>(R.id.imgIncrement).performClick()
        // The count is drawn in a colour that shows on its field.
        assertNotEquals(pager.getColor(R.color.colorBackground), pager.findViewById<tools.custom_views.MyEditText>(R.id.eNumber).editText.currentTextColor)
        pager.txtShowOlnySelected.performClick(); idle()
        // The dialog must list the one product whose count is above zero.
        assertTrue(pager.selectedItems.single { it.count > 0 }.name in views(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java).map { it.text.toString() })
        // Save finishes the pager; the content column keeps counts as decimals, so two taps are
        // stored as "count":2.0.
        pager.btnSave.performClick(); idle(1_000) { pager.isFinishing }
        assertEquals(1, count("SELECT * FROM orderr WHERE title = 'Order one' AND content LIKE '%\"count\":2.0%'"))

        val list2 = Robolectric.buildActivity(ActivityOrderList::class.java).setup().get(); idle()
        assertEquals(listOf("Order one"), list2.filteredOrders.map { it.title })
        // ScreenRows.click on the list row returns the intent that row starts, and that intent
        // opens the order view.
        val view = Robolectric.buildActivity(ActivityViewOrder::class.java, ScreenRows.click(list2, "Order one")).setup().get(); idle()
        assertFalse(view.isFinishing)
        // A product row in the order view leads to the product screen.
        assertEquals(ActivityViewProduct::class.java.name, ScreenRows.click(view, "Tea")!!.component!!.className)
        // On a phone the bar's Edit and Options lie in the window, below the scrolling order, and act.
        val window = Rect(0, 0, view.window.decorView.width, view.window.decorView.height)
        for (word in listOf(view.bottomView.txtCenter, view.bottomView.txtRight))
            // Each word's on-screen box must fit within the decor view's bounds and have a height
            // above zero.
            assertTrue(IntArray(2).also { word.getLocationOnScreen(it) }.let { window.contains(Rect(it[0], it[1], it[0] + word.width, it[1] + word.height)) && word.height > 0 })
        view.bottomView.txtRight.performClick()
        // Options opens a dialog whose texts include the catalog entry.
        assertTrue(view.getString(R.string.catalog) in views(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java).map { it.text.toString() })
        view.bottomView.txtCenter.performClick()
        // Edit starts the start form again; its intent is passed as extras so startOrder reopens
        // the saved order, whose count of 2 is checked next.
        val edit = startOrder("Order one", shadowOf(view).nextStartedActivity.also { assertEquals(ActivityStartCatalog::class.java.name, it.component!!.className) })
        assertEquals(2.0, edit.selectedItems.maxOf { it.count }, 0.0)
        edit.findViewById<View>(R.id.imgIncrement).performClick(); edit.onBackPressed(); idle() // "exit" leaves without saving the change
        views(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java).first { it.text == edit.getString(R.string.exitt) }.performClick(); idle()
        // Exactly one row still holds count 2.0, so the third tap, which would have made 3.0, was
        // not stored.
        assertTrue(edit.isFinishing); assertEquals(1, count("SELECT * FROM orderr WHERE content LIKE '%\"count\":2.0%'"))
    }
}
