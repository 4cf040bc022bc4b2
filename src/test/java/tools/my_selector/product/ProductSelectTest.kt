/*
 * Checks that a bulk price change touches only the products chosen in the product picker. Three
 * products are added through the normal add screen, and the first toggle on the price-change
 * screen opens the picker. A search for "TEA" leaves two rows, one of them is tapped, and after
 * going back the change screen holds that one item. A sell-price change of 500 is then confirmed
 * in a dialog, and exactly the picked product must end at 1500.
 */
package tools.my_selector.product

import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.activity.ActivityPriceChange

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductSelectTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Saves a product with sell price 1000 through the add screen and waits up to 10 s for the
     * screen to finish, which is taken as the end of the save.
     */
    private fun addProduct(name: String) {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        screen.edtName.editText.setText(name); screen.edt_sell_price.setText("1000")
        screen.bottomView.cardView.performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!screen.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
    }

    @Test
    fun productsPickedBySearchAreTheOnlyOnesWhosePriceChanges() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        addProduct("Rice"); addProduct("Green tea"); addProduct("Black tea")

        val change = Robolectric.buildActivity(ActivityPriceChange::class.java).setup().get()
        (0 until change.lytAll.childCount).map { change.lytAll.getChildAt(it) }.filterIsInstance<CompoundButton>().first().performClick()
        val picker = Robolectric.buildActivity(ActivityProductSelect::class.java, shadowOf(change).nextStartedActivity).setup().get()
        picker.edtSearch.editText.setText("TEA")
        // The RecyclerView is measured and laid out by hand so that view holders exist for
        // findViewHolderForAdapterPosition.
        val rows = picker.recyclerView; rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        // The search ignores case: "Green tea" and "Black tea" match "TEA", and "Rice" does not.
        assertEquals(2, rows.adapter!!.itemCount)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        picker.txtBack.performClick(); idle()
        assertEquals(1, change.items.size)
        val picked = change.items.single().name

        change.priceSpinner.setItemToShow(change.sellOptionId)
        // With these selector positions and 500, the expected result is 1000 + 500 = 1500 for the
        // picked product.
        change.type_selector.selectItemAt(1, false); change.side_selector.selectItemAt(0, false)
        change.edtPrice.setText("500")
        change.bottomView.cardView.performClick(); idle()
        // Saving asks for confirmation in a dialog, and its positive button applies the change.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick(); idle()
        // Exactly one product stands at 1500, and it is the one picked; the other tea and Rice
        // were left out.
        SupermarketApp.database.rawQuery("SELECT name FROM product WHERE CAST(sell_price AS REAL) = 1500", null).use {
            it.moveToFirst(); assertEquals(1, it.count); assertEquals(picked, it.getString(0))
        }
    }
}
