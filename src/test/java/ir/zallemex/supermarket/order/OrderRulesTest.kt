package ir.zallemex.supermarket.order

import android.view.View
import android.view.ViewGroup
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import premium.PremiumManager
import tools.custom_views.MyBtn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrderRulesTest {
    @Test
    fun anOrderNeedsProductsAndALockedOrderIsSavedOnlyWithTheRightPin() {
        openShopWithRice()
        val start = Robolectric.buildActivity(ActivityStartCatalog::class.java).setup().get()
        val form = start.findViewById<ViewGroup>(R.id.ll)
        views(form, CheckBox::class.java).first().isChecked = false
        views(form, MyBtn::class.java).last().performClick()
        assertNull(shadowOf(start).nextStartedActivity)

        // The PIN as the settings screen stores it.
        PremiumManager.prefs.edit().putString("loginpass", "1357").apply()
        val pager = startOrder("Locked", lock = true)
        pager.findViewById<View>(R.id.imgIncrement).performClick()
        for (pin in listOf("1111", "1357")) {
            pager.btnSave.performClick(); idle()
            val pad = ShadowDialog.getLatestDialog().window!!.decorView
            pin.forEach { d -> pad.findViewById<View>(pad.resources.getIdentifier("pin$d", "id", pad.context.packageName)).performClick(); idle(100) }
            idle(500)
            assertEquals(if (pin == "1357") 1 else 0, count("SELECT * FROM orderr WHERE title = 'Locked'"))
        }
    }
}
