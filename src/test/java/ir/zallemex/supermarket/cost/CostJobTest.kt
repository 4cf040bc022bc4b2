/*
 * Drives the add-or-edit cost screen under Robolectric against a freshly created database. Each
 * test first creates a fund through the fund screen and makes that fund the default. The save
 * helper clicks the bottom save card and pumps the main looper until a condition holds. Results
 * are read back with SQL counts and FundAccFieldNames balances. The first test checks that a
 * nameless cost is refused and that a named cost with a dialog-picked date withdraws from the
 * fund. The second checks that raising a zero-price cost on edit is paid from the same fund.
 */
package ir.zallemex.supermarket.cost

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import cost.CostDateField
import database.DatabaseSetup
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CostJobTest {

    /** Clicks the save button and waits (bounded) for the background save until [done]. */
    private fun save(a: Activity, bottom: View, done: () -> Boolean) {
        bottom.performClick()
        // The wait is capped at ten seconds. If done() never becomes true the loop simply ends, so
        // the test's own assertions fail instead of the run hanging.
        val end = System.currentTimeMillis() + 10_000
        // Each pass runs the queued main-looper tasks, then sleeps 20 ms so background work has
        // time to post its result back.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /**
     * Builds the view's screen rectangle: getLocationOnScreen fills [x, y], and width and height
     * give right and bottom. For example, a view at (16, 100) sized 200×48 gives Rect(16, 100,
     * 216, 148).
     */
    private fun rect(v: View) = IntArray(2).let { v.getLocationOnScreen(it); Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }
    /**
     * Depth-first list of the view and all its descendants, with each parent before its children.
     * It is used to find a dialog button by its text.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns the number of rows the query yields; use closes the cursor afterwards.
     */
    private fun count(sql: String) = SupermarketApp.database.rawQuery(sql, null).use { it.count }

    @Test
    fun aCostPaidFromAFundLowersItsBalanceAndNeedsAName() {
        // Each test logs in and builds its own database, so it does not depend on rows left by
        // another test.
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // setup() takes the activity through create, start and resume, so its fields are ready to
        // fill.
        val fund = Robolectric.buildActivity(ActivityAddOrEditFund::class.java).setup().get()
        fund.fundName.setText("Safe two"); fund.fundBalance.setText("2500")
        // The fund screen finishing is the sign that its save has completed.
        save(fund, fund.bottomView.cardView) { fund.isFinishing }
        // The id is generated by the app, so it is looked up by the fund's name.
        val fundId = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE name = ?", arrayOf("Safe two")).use { it.moveToFirst(); it.getLong(0) }
        // The withdrawal asserted later comes from this fund, so the cost is paid from the default
        // fund without picking one on the cost screen.
        FundAccFieldNames.setDefault(fundId)

        val cost = Robolectric.buildActivity(ActivityAddOrEditCost::class.java).setup().get()
        // Idling runs the pending work from setting the text before the rectangles below are
        // measured.
        cost.costPrice.setText("1000"); shadowOf(Looper.getMainLooper()).idle()
        // The price's label stands apart from the typed price.
        assertFalse(Rect.intersects(rect(cost.costPrice.txtDesc), rect(cost.costPrice.editText)))
        // Without a name, save should show the name error and not finish; the wait ends as soon as
        // that error is visible.
        save(cost, cost.bottomView.cardView) { cost.costName.txtError.visibility == View.VISIBLE }
        assertFalse(cost.isFinishing)
        // The refused save must not have written any cost row.
        assertEquals(0, count("SELECT * FROM cost"))

        cost.costName.setText("Rent")
        // The add date is set as a user sets it: its dialog (a panel of its own), the year's "-", the day's "+", then the confirm by its word.
        cost.addDate.getTextView().performClick()
        // The date view's click opens this dialog, so it is the latest one shown.
        val picker = ShadowDialog.getLatestDialog()
        assertNotNull(picker.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background)
        // The year is read before the "-" click, so the stored year should be one less than it.
        val year = picker.findViewById<MyEditText>(R.id.et_year).int - 1
        picker.findViewById<View>(R.id.decrease_year).performClick()
        picker.findViewById<MyEditText>(R.id.et_day).setText("10")
        // This click turns the typed day 10 into the 11 that the last assertion expects.
        picker.findViewById<View>(R.id.set_today).performClick()
        // The confirm button is found by its localized word in the dialog's view tree.
        views(picker.window!!.decorView).first { it is TextView && it.text.toString() == cost.getString(R.string.confirm) }.performClick()
        save(cost, cost.bottomView.cardView) { cost.isFinishing }
        // Exactly one withdrawal from this fund must be linked to a cost (cost_id > 0).
        assertEquals(1, count("SELECT * FROM withdrawal WHERE fund_acc_id = $fundId AND cost_id > 0"))
        // The fund opened at 2500, and paying the 1000 cost leaves 1500.
        assertEquals(1500.0, FundAccFieldNames.getFundBalance(fundId), 0.001)
        // The stored value is split on "/"; part 0 must be the decremented year and part 2 must
        // begin with the day 11. startsWith allows anything that follows the day.
        assertTrue(SupermarketApp.database.rawQuery("SELECT ${CostDateField.dateTimeColumn} FROM cost", null).use { it.moveToFirst(); it.getString(0) }.let { it.startsWith("$year/") && it.split("/")[2].startsWith("11") })
    }

    @Test
    fun aCostSavedAtZeroAndEditedToAPriceIsPaidFromItsShownFund() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val fund = Robolectric.buildActivity(ActivityAddOrEditFund::class.java).setup().get()
        fund.fundName.setText("Safe two"); fund.fundBalance.setText("2500")
        save(fund, fund.bottomView.cardView) { fund.isFinishing }
        val fundId = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE name = ?", arrayOf("Safe two")).use { it.moveToFirst(); it.getLong(0) }
        FundAccFieldNames.setDefault(fundId)
        val cost = Robolectric.buildActivity(ActivityAddOrEditCost::class.java).setup().get()
        // A price of 0 is accepted, and the cost is saved.
        cost.costName.setText("Rent"); cost.costPrice.setText("0")
        save(cost, cost.bottomView.cardView) { cost.isFinishing }
        // This cost is the only row in the table, so the first row is it.
        val costId = SupermarketApp.database.rawQuery("SELECT cost_id FROM cost", null).use { it.moveToFirst(); it.getLong(0) }

        // The cost_id extra opens the screen in edit mode on that row.
        val edit = Robolectric.buildActivity(ActivityAddOrEditCost::class.java, Intent().putExtra("cost_id", costId)).setup().get()
        edit.costPrice.setText("1000")
        save(edit, edit.bottomView.cardView) { edit.isFinishing }
        // Editing the price from 0 to 1000 takes the fund from 2500 to 1500, the same as paying
        // 1000 when the cost is added.
        assertEquals(1500.0, FundAccFieldNames.getFundBalance(fundId), 0.001)
    }
}
