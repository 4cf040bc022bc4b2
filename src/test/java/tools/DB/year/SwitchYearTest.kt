/*
 * Shows that an older fiscal year can be reopened from the year list with its own stock. Tea gets
 * 6 in year 0. The test saves a new year directly and sells 2 there, leaving 4. It then picks year
 * 0 from the list, taps its switch option and confirms. It expects the current year to be 0 again
 * and the stock to read 6.
 */
package tools.DB.year

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.inventory.InventoryDao
import app.year.YearTable
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.DB.year.YearScreens.idleUntil
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SwitchYearTest {
    /**
     * Records a stock movement of type "input" or "output" for the product, then waits until the
     * movement screen closes after saving.
     */
    private fun move(productId: Long, type: String, count: String) {
        val screen = Robolectric.buildActivity(ActivityAddOrEditInputOutput::class.java, Intent(RuntimeEnvironment.getApplication(),
            ActivityAddOrEditInputOutput::class.java).putExtra("product_id", productId).putExtra("type", type)).setup().get()
        screen.edt_count.setText(count); screen.bottomView.cardView.performClick(); idleUntil { screen.isFinishing }
    }

    /**
     * Depth-first search through child views in order for a TextView whose whole text equals
     * [text]. A ViewGroup never matches itself, only through its children.
     */
    private fun find(v: View, text: String): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else if (v is TextView && v.text.toString() == text) v else null

    @Test
    fun thePreviousYearIsOpenedFromTheYearListWithItsOwnStock() {
        YearScreens.openShop()
        val product = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        product.edtName.editText.setText("Tea"); product.bottomView.cardView.performClick(); idleUntil { product.isFinishing }
        val tea = SupermarketApp.database.rawQuery("SELECT product_id FROM product", null).use { it.moveToFirst(); it.getLong(0) }
        move(tea, "input", "6")
        // The first year's name is read before the new year exists, because both the year-list row
        // and the switch option are labelled with it.
        val firstYear = YearTable.getYearName(0)
        // Calling saveYear directly skips the name and backup prompts the button flow shows.
        Robolectric.buildActivity(ActivityAddYear::class.java).setup().get().apply { edtName.setText("Next") }.saveYear()
        move(tea, "output", "2")
        // The 6 carried into the new year minus the 2 sold there gives 4.
        assertEquals(4.0, InventoryDao.getProductTotals(tea).first, 0.001)

        val years = ScreenRows.fromMainScreen<ActivityYear>(R.string.year).setup().get()
        YearScreens.click(years, firstYear)
        // Finds the switch option in the dialog by its full label, which ends with the first
        // year's name.
        val label = find(ShadowDialog.getLatestDialog().window!!.decorView, "تغییر به دوره مالی $firstYear")!!
        (label.parent as View).findViewById<View>(R.id.container).performClick(); idleUntil { true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        // Polls for up to 5 s, because the switch has not finished when the click returns. Once
        // year 0 is current, its own movements give 6 again.
        idleUntil { SupermarketApp.getCurrentYearId() == 0 && InventoryDao.getProductTotals(tea).first == 6.0 }

        assertEquals(0, SupermarketApp.getCurrentYearId())
        assertEquals(6.0, InventoryDao.getProductTotals(tea).first, 0.001)
    }
}
