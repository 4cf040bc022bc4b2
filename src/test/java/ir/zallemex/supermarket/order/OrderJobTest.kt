package ir.zallemex.supermarket.order

import android.content.Intent
import android.view.View
import android.widget.TextView
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderJobTest {
    @Test
    fun anOrderTakenPageByPageIsSavedListedAndReopenedWithItsCounts() {
        openShopWithRice()
        val list = Robolectric.buildActivity(ActivityOrderList::class.java).setup().get()
        list.findViewById<View>(R.id.rightButton).performClick()
        assertEquals(ActivityStartCatalog::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)

        val pager = startOrder("Order one")
        assertEquals(listOf("Rice"), pager.selectedItems.map { it.name })
        pager.findViewById<View>(R.id.imgIncrement).performClick(); pager.findViewById<View>(R.id.imgIncrement).performClick()
        pager.txtShowOlnySelected.performClick(); idle()
        assertTrue("Rice" in views(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java).map { it.text.toString() })
        pager.btnSave.performClick(); idle(1_000) { pager.isFinishing }
        assertEquals(1, count("SELECT * FROM orderr WHERE title = 'Order one' AND content LIKE '%\"count\":2.0%'"))

        val list2 = Robolectric.buildActivity(ActivityOrderList::class.java).setup().get(); idle()
        assertEquals(listOf("Order one"), list2.filteredOrders.map { it.title })
        val orderId = list2.filteredOrders[0].orderId
        val view = Robolectric.buildActivity(ActivityViewOrder::class.java, Intent().putExtra("orderr_id", orderId)).setup().get(); idle()
        assertFalse(view.isFinishing)
        val edit = startOrder("Order one", Intent().putExtra("orderr_id", orderId))
        assertEquals(2.0, edit.selectedItems[0].count, 0.0)
        edit.findViewById<View>(R.id.imgIncrement).performClick(); edit.onBackPressed(); idle() // "exit" leaves without saving the change
        views(ShadowDialog.getLatestDialog().window!!.decorView, TextView::class.java).first { it.text == edit.getString(R.string.exitt) }.performClick(); idle()
        assertTrue(edit.isFinishing); assertEquals(1, count("SELECT * FROM orderr WHERE content LIKE '%\"count\":2.0%'"))
    }
}
