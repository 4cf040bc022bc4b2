package ir.zallemex.supermarket.cost

import android.app.Activity
import android.os.Looper
import android.view.View
import app.account.AccountManager
import database.DatabaseSetup
import fundacc.FundAccFieldNames
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.fund_acc.fund.ActivityAddOrEditFund
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CostJobTest {

    /** Clicks the save button and waits (bounded) for the background save until [done]. */
    private fun save(a: Activity, bottom: View, done: () -> Boolean) {
        bottom.performClick()
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun count(sql: String) = SupermarketApp.database.rawQuery(sql, null).use { it.count }

    @Test
    fun aCostPaidFromAFundLowersItsBalanceAndNeedsAName() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val fund = Robolectric.buildActivity(ActivityAddOrEditFund::class.java).setup().get()
        fund.fundName.setText("Safe two"); fund.fundBalance.setText("2500")
        save(fund, fund.bottomView.cardView) { fund.isFinishing }
        val fundId = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE name = ?", arrayOf("Safe two")).use { it.moveToFirst(); it.getLong(0) }
        FundAccFieldNames.setDefault(fundId)

        val cost = Robolectric.buildActivity(ActivityAddOrEditCost::class.java).setup().get()
        cost.costPrice.setText("1000")
        save(cost, cost.bottomView.cardView) { cost.costName.txtError.visibility == View.VISIBLE }
        assertFalse(cost.isFinishing)
        assertEquals(0, count("SELECT * FROM cost"))

        cost.costName.setText("Rent")
        save(cost, cost.bottomView.cardView) { cost.isFinishing }
        assertEquals(1, count("SELECT * FROM withdrawal WHERE fund_acc_id = $fundId AND cost_id > 0"))
        assertEquals(1500.0, FundAccFieldNames.getFundBalance(fundId), 0.001)
    }
}
