/*
 * Covers the all-in-one report screen: its quick range choices, its calculated result rows and the
 * screens those rows open. Results are TableRows found by walking lytAll and keyed by their title
 * text. A row's details button starts ActivityReportDetails, whose items are read from the class;
 * the btnExcel of the mostPay row starts ActivityTops. Each follow-on screen is built from the
 * intent the root started last, so the order of taps matters. The second test reads the
 * class-level costTotal after a calculation.
 */
package ir.zallemex.supermarket.report.report_all

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import app.account.AccountManager
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import tools.AppUtils
import tools.activity.ScreenRows

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportRootTest {
    /**
     * With the defaults it just runs the loop for about 300 ms, since done() never holds; each
     * round sleeps 50 ms and drains the main looper.
     */
    private fun idle(ms: Long = 300, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }
    /**
     * Collects every TableRow under v, depth first; a TableRow's own children are not searched.
     */
    private fun rows(v: View): List<TableRow> = if (v is TableRow) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { rows(v.getChildAt(it)) } else emptyList()

    @Test
    fun thePersonsReportCountsADebtorAndItsDetailsAndTopsListHim() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val person = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        person.edtName.editText.setText("Ali"); person.edtDebit.editText.setText("5000")
        person.bottomView.cardView.performClick(); idle(5_000) { person.isFinishing }

        val root = Robolectric.buildActivity(ActivityReportRoot::class.java).setup().get()
        // Each quick range hides both date fields, and clear_dates must bring them back before the
        // next choice.
        for (choice in listOf(R.string.last_month, R.string.today, R.string.full_range)) {
            ScreenRows.click(root, root.getString(R.string.clear_dates)); idle()
            assertTrue(root.fromDateView.isShown && root.toDateView.isShown)
            ScreenRows.click(root, root.getString(choice)); idle()
            assertFalse(root.fromDateView.isShown || root.toDateView.isShown)
        }
        root.btnCalculate.performClick(); idle(5_000) { root.lytAll.childCount > 0 }
        assertEquals(5, root.time_selector.lytAll.childCount) // the results land in their own list, not in the date selector
        // If two rows shared a title, associateBy would keep the last one.
        val byTitle = rows(root.lytAll).associateBy { it.findViewById<TextView>(R.id.txtTitle).text.toString() }
        val debt = byTitle.getValue(root.getString(R.string.countDebt))
        // Ali, saved with a debit of 5000, is the one debtor, so the count text begins with "1 ".
        assertEquals(true, debt.findViewById<TextView>(R.id.txtDesc1).text.startsWith("1 "))
        assertEquals(true, byTitle.getValue(root.getString(R.string.countRecive)).findViewById<TextView>(R.id.txtDesc1).text.startsWith("0 "))

        debt.findViewById<View>(R.id.txtDetails).performClick()
        val details = Robolectric.buildActivity(ActivityReportDetails::class.java, shadowOf(root).nextStartedActivity).setup().get()
        idle(3_000) { ActivityReportDetails.items.isNotEmpty() }
        // Each title holds the name between <b> and </b>, and only that name is compared.
        assertEquals(listOf("Ali"), ActivityReportDetails.items.map { it.title.substringAfter("<b>").substringBefore("</b>") })
        // The "Person : Ali" row must open the person view screen.
        assertEquals(ActivityViewPerson::class.java.name, ScreenRows.click(details, "Person : Ali")!!.component!!.className)
        details.finish() // the caller gets the report's title back
        assertEquals(details.getString(R.string.person_by_debt), shadowOf(details).resultIntent.getStringExtra("title"))

        byTitle.getValue(root.getString(R.string.mostPay)).findViewById<View>(R.id.btnExcel).performClick()
        val tops = Robolectric.buildActivity(ActivityTops::class.java, shadowOf(root).nextStartedActivity).setup().get()
        idle(3_000) { tops.displayRows.isNotEmpty() }
        assertEquals(listOf("Ali"), tops.displayRows.map { it.name })
        ScreenRows.click(tops, "Ali (1 " + tops.getString(R.string.times) + ") ") // its menu opens
        assertEquals(tops.getString(R.string.menu), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dlgTitle).text.toString())
    }

    @Test
    fun aCostOfTodayCountsInTodaysReport() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // The cost of 300 is dated with today's Persian date.
        TableOps.insertRow("cost", arrayListOf(KeyValue("name", "Rent"), KeyValue("price", "300"), KeyValue("date_time", AppUtils.getPersianDate())), true)
        val root = Robolectric.buildActivity(ActivityReportRoot::class.java).setup().get()
        ScreenRows.click(root, root.getString(R.string.clear_dates)); idle() // custom dates of an older month, then today
        root.fromDateView.setText(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -40))
        root.toDateView.setText(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -35))
        // Picking today after a custom range of 40 to 35 days back must replace that range; the
        // cost dated today lies outside the old range, so a total of 300 shows that the today
        // range won.
        ScreenRows.click(root, root.getString(R.string.fund)); ScreenRows.click(root, root.getString(R.string.today)); idle()
        root.btnCalculate.performClick(); idle(5_000) { root.lytAll.childCount > 0 }
        assertEquals(300.0, ActivityReportRoot.costTotal, 0.001)
    }
}
