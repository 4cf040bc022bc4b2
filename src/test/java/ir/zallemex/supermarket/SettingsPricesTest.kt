/*
 * Robolectric tests of two settings rows: a bulk change that raises the stored products' sell
 * prices by a percent and rounds them, and the currency field with its save button. addProduct
 * saves products through the normal add screen. prices reads the prices back from the database
 * ordered by name. changePrices fills the first two fields of the price dialog.
 */
package ir.zallemex.supermarket

import android.view.View
import android.widget.LinearLayout
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tools.SettingTable
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsPricesTest {
    private fun addProduct(name: String, price: String, barcode: String) {
        val screen = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        screen.edtName.editText.setText(name); screen.edt_sell_price.editText.setText(price)
        screen.edt_barcode_view.editText.setText(barcode); screen.edt_product_code.editText.setText(barcode)
        screen.bottomView.cardView.performClick()
        // A successful save is detected by the add screen closing, allowed up to five seconds.
        idleUntil(5_000) { screen.isFinishing }
    }

    /**
     * Ordered by name, so index 0 is Oil and index 1 is Tea in the test below.
     */
    private fun prices() = SupermarketApp.database.rawQuery("SELECT sell_price FROM product ORDER BY name", null).use { c -> List(c.count) { c.moveToNext(); c.getDouble(0) } }

    /** Opens the price change dialog, types the percent and the digits to round, and applies them. */
    private fun changePrices(screen: ActivitySetting, percent: String, digits: String) {
        screen.findViewById<View>(R.id.rowCheckPriceFormats).performClick()
        idleUntil(300) { false }
        val dialog = latestDialog()
        val main = dialog.findViewById<LinearLayout>(R.id.mainLayout)
        val fields = (0 until main.childCount).map { main.getChildAt(it) }.filterIsInstance<MyEditText>()
        fields[0].editText.setText(percent); fields[1].editText.setText(digits)
        dialog.findViewById<View>(R.id.rowsLblPositive).performClick()
    }

    @Test
    fun sellPricesRiseByAPercentAndAreRoundedButNotBeyondTheLimit() {
        logInAndOpenDatabase()
        addProduct("Oil", "12340", "6261"); addProduct("Tea", "8000", "6262")
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        changePrices(screen, "600", "0")
        // A 600 percent rise is refused, so both prices must stay as they were added.
        assertEquals(listOf(12340.0, 8000.0), prices())

        changePrices(screen, "10", "2")
        // Waits until Tea's price moves off 8000, since the update is not visible at once after
        // the click.
        idleUntil { prices()[1] != 8000.0 }
        // Worked numbers: 12340 plus 10 percent is 13574, and with two digits rounded the expected
        // value is 13500; 8000 plus 10 percent is 8800, already whole hundreds.
        assertEquals(listOf(13500.0, 8800.0), prices())
    }

    @Test
    fun theCurrencyTypedInSettingsIsSavedAndAnEmptyOneIsRefused() {
        logInAndOpenDatabase()
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        assertTrue(tools.AppUtils.isDarkColor(screen.edtCurency.editText.currentTextColor)) // dark words on the light screen
        // The save button is the last child of the field's button row.
        val save = screen.edtCurency.lytBtn.let { it.getChildAt(it.childCount - 1) }
        screen.edtCurency.editText.setText("")
        save.performClick()
        idleUntil(300) { false }
        assertEquals(screen.getString(R.string.currency_is_null), lastToast())
        screen.edtCurency.editText.setText("Euro")
        save.performClick()
        assertEquals("Euro", SettingTable.getStringSetting("currency", ""))
        assertEquals("Euro", SupermarketApp.currency)
    }
}
