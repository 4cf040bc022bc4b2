/*
 * Checks rules of the order start form: without products it starts nothing, and a locked order is
 * saved only after the stored PIN is keyed on the pad dialog. A second test checks that asking for
 * buy prices shows them under their own label in the pager. Both tests build on openShopWithRice
 * and the shared idle, views and count helpers.
 */
package ir.zallemex.supermarket.order

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.order.catalog.ActivityCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import premium.PremiumManager
import tools.PriceFormatter
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderRulesTest {
    @Test
    fun anOrderNeedsProductsAndALockedOrderIsSavedOnlyWithTheRightPin() {
        openShopWithRice()
        val start = Robolectric.buildActivity(ActivityStartCatalog::class.java).setup().get()
        val form = start.findViewById<ViewGroup>(R.id.ll)
        // With the first box unticked and no title entered, pressing the last button must start no
        // activity.
        views(form, CheckBox::class.java).first().isChecked = false
        views(form, MyBtn::class.java).last().performClick()
        assertNull(shadowOf(start).nextStartedActivity)

        // The PIN as the settings screen stores it.
        PremiumManager.prefs.edit().putString("loginpass", "1357").apply()
        // lock = true leaves the lock box as the form sets it, so saving asks for the PIN.
        val pager = startOrder("Locked", lock = true)
        pager.findViewById<View>(R.id.imgIncrement).performClick()
        // The wrong PIN comes first: after it no row exists, and after the stored one exactly one
        // row does. Each round presses save again to bring the pad back.
        for (pin in listOf("1111", "1357")) {
            pager.btnSave.performClick(); idle()
            val pad = ShadowDialog.getLatestDialog().window!!.decorView
            // Each digit key is looked up by the resource name "pin" plus the digit, with a short
            // wait after every press.
            pin.forEach { d -> pad.findViewById<View>(pad.resources.getIdentifier("pin$d", "id", pad.context.packageName)).performClick(); idle(100) }
            idle(500)
            assertEquals(if (pin == "1357") 1 else 0, count("SELECT * FROM orderr WHERE title = 'Locked'"))
        }
    }

    @Test
    fun theBuyPriceTheOwnerAsksForIsShownUnderItsOwnName() {
        openShopWithRice()
        // Every product gets a buy price of 700 so the pager has one to show.
        SupermarketApp.database.execSQL("UPDATE product SET buy_price = ?", arrayOf(700))
        val start = Robolectric.buildActivity(ActivityStartCatalog::class.java).setup().get()
        val form = start.findViewById<ViewGroup>(R.id.ll)
        views(form, MyEditText::class.java)[0].editText.setText("Priced")
        views(form, CheckBox::class.java).single { it.text.toString() == "نمایش قیمت خرید" }.isChecked = true
        views(form, MyBtn::class.java).last().performClick()
        val pager = Robolectric.buildActivity(ActivityCatalog::class.java, shadowOf(start).nextStartedActivity).setup().get().also { idle() }
        val rows = views(pager.window.decorView, TextView::class.java).map { it.text.toString() }
        // A row text must begin with the buy price label and hold 700 as PriceFormatter.format2
        // writes it; the full list of texts is the failure message.
        assertTrue(rows.toString(), rows.any { it.startsWith(pager.getString(R.string.buy_price)) && PriceFormatter.format2(700.0) in it })
    }
}
