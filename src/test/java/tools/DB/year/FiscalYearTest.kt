/*
 * Runs the close-year flow end to end. It first records a fund with a 2500 balance and a product
 * with an input of 6 in the first year. It then opens the add-year screen from the year list and
 * shows that it refuses to start without a name, then refuses without a backup. After the
 * confirmation dialog, it checks that year 1 is current and still holds the stock and the fund
 * balance. The order of taps matters, because each refusal is checked through the latest dialog's
 * description text.
 */
package tools.DB.year

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.inventory.InventoryDao
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.DB.year.YearScreens.click
import tools.DB.year.YearScreens.idleUntil
import org.robolectric.shadows.ShadowDialog
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FiscalYearTest {
    /**
     * Reads the message of the most recently shown dialog, which is where each refusal from the
     * add-year screen appears.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textview_buy_card_description).text.toString()

    @Test
    fun aNewYearCarriesStockAndFundBalancesAndNeedsANameAndABackupFirst() {
        YearScreens.openShop()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val fund = Robolectric.buildActivity(ActivityAddOrEditFund::class.java).setup().get()
        fund.fundName.setText("Safe"); fund.fundBalance.setText("2500")
        fund.bottomView.cardView.performClick(); idleUntil { fund.isFinishing }
        val product = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        product.edtName.editText.setText("Tea")
        product.bottomView.cardView.performClick(); idleUntil { product.isFinishing }
        // The only product saved so far is Tea, so the first row is its id.
        val productId = SupermarketApp.database.rawQuery("SELECT product_id FROM product", null).use { it.moveToFirst(); it.getLong(0) }
        val input = Robolectric.buildActivity(ActivityAddOrEditInputOutput::class.java, Intent(RuntimeEnvironment.getApplication(),
            ActivityAddOrEditInputOutput::class.java).putExtra("product_id", productId).putExtra("type", "input")).setup().get()
        // An input of 6 gives Tea a stock of 6 in the first year, which the new year must carry
        // over.
        input.edt_count.setText("6"); input.bottomView.cardView.performClick(); idleUntil { input.isFinishing }

        val years = ScreenRows.fromMainScreen<ActivityYear>(R.string.year).setup().get()
        click(years, "بستن دوره مالی فعلی و ایجاد دوره جدید")
        // The close-year button starts an activity instead of acting in place, so its recorded
        // intent is replayed to build the add-year screen.
        val add = Robolectric.buildActivity(ActivityAddYear::class.java, shadowOf(years).nextStartedActivity).setup().get()
        click(add, "شروع فرایند ایجاد دوره مالی جدید")
        // Pressed with an empty name, the screen stops at the name check before it ever asks about
        // a backup.
        assertEquals("عنوان دوره مالی نمیتواند خالی باشد", dialogText())
        add.edtName.setText("1406")
        click(add, "شروع فرایند ایجاد دوره مالی جدید")
        // With a name filled in, the next check is the missing backup.
        assertEquals("ابتدا از اطلاعات پشتیبان گیری کنید.", dialogText())
        // Tapping backup clears that check, so the third press reaches the confirmation dialog.
        click(add, "پشتیبان گیری")
        click(add, "شروع فرایند ایجاد دوره مالی جدید")
        // The positive button of the confirmation dialog starts creating the year, and the screen
        // finishes when that work is done.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.textview_buy_card_positive_button).performClick()
        idleUntil { add.isFinishing }

        assertTrue(add.isFinishing)
        // The current year moves from 0 to 1.
        assertEquals(1, SupermarketApp.getCurrentYearId())
        assertEquals(6.0, InventoryDao.getProductTotals(productId).first, 0.001)
        val fundId = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE name = ?", arrayOf("Safe")).use { it.moveToFirst(); it.getLong(0) }
        assertEquals(2500.0, FundAccFieldNames.getFundBalance(fundId), 0.001)
        // Collects the input column of every year-1 in_out row. Exactly one row of 6 means the
        // stock came over as a single input and the fund balance is not stored as an in_out row.
        val carried = SupermarketApp.database.rawQuery("SELECT input FROM in_out WHERE year = 1", null).use { c -> generateSequence { if (c.moveToNext()) c.getDouble(0) else null }.toList() }
        assertEquals(listOf(6.0), carried)
    }
}
