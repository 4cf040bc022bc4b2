/*
 * Checks the counter screen's weekly sales total and today's summary, which are built from
 * buy_sell rows inserted directly. It also checks that the tools sheet's PDF row lists the PDFs
 * saved in the export directory. A deal counts as a sale when the shop's own person id is the
 * seller, and as a purchase when that id is the buyer.
 */
package tools.activity

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import app.media.Constants
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.SupermarketApp
import java.io.File
import org.junit.Assert.assertEquals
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
import tools.PriceFormatter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CounterTest {
    /**
     * Polls the main looper for up to 10 s, checking [done] after each pass.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Inserts one buy_sell row with the given parties, amount and date-time text.
     */
    private fun deal(buyer: Long, seller: Long, amount: String, date: String) =
        TableOps.insertRow("buy_sell", arrayListOf(KeyValue("buyer_id", "$buyer"), KeyValue("seller_id", "$seller"), KeyValue("amount", amount), KeyValue("date_time", date)), true)

    /**
     * Joins the text of every TextView under [v] in depth-first order, one per line. Other leaf
     * views add empty lines.
     */
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString("\n") { texts(v.getChildAt(it)) } else if (v is TextView) v.text.toString() else ""

    @Test
    fun theCounterShowsTheWeeksSalesAndTodaysTotals() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val self = Constants.SELF_PERSON_ID
        val today = AppUtils.getPersianDate()
        // Sales are dated today (3000), three days ago (2000) and nine days ago (900). The last
        // one is a purchase of 1000 today, bought from person 8.
        deal(7, self, "3000", "$today 10:00")
        deal(7, self, "2000", AppUtils.shiftPersianDate(today, -3) + " 09:00")
        deal(7, self, "900", AppUtils.shiftPersianDate(today, -9) + " 09:00")
        deal(self, 8, "1000", "$today 11:00")

        val counter = Robolectric.buildActivity(ActivityCounter::class.java).setup().get()
        waitFor { counter.txtChartTotal.text.isNotEmpty() }
        // The week total is 3000 + 2000 = 5000. The sale from nine days ago and the purchase are
        // left out.
        assertEquals(counter.getString(ir.zallemex.supermarket.R.string.counter_week_total, PriceFormatter.format2(5000.0)), counter.txtChartTotal.text.toString())

        counter.findViewById<View>(ir.zallemex.supermarket.R.id.btnTodaySummary).performClick()
        // Waits until the summary dialog is showing and has filled in today's sales.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(PriceFormatter.format2(3000.0)) }
        val shown = texts(ShadowDialog.getLatestDialog().window!!.decorView)
        // Today's sales are only the 3000 sale, since the 2000 sale is three days old.
        assertTrue(shown, shown.contains(counter.getString(ir.zallemex.supermarket.R.string.counter_sales) + ": " + PriceFormatter.format2(3000.0)))
        assertTrue(shown, shown.contains(counter.getString(ir.zallemex.supermarket.R.string.counter_purchases) + ": " + PriceFormatter.format2(1000.0)))
    }

    @Test
    fun theToolsRowOffersThePdfListWithTheSavedPdfs() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // A file starting with a PDF header is placed in the export directory for the list to pick
        // up.
        File(SupermarketApp.getExportDirectory(), "invoice-12.pdf").writeText("%PDF-1.4")
        val pdfs = ScreenRows.fromToolsSheet<ActivityLists>(ir.zallemex.supermarket.R.string.pdf_to_image).setup().get()
        // The PDF list shows exactly that one file, by name.
        assertEquals(listOf("invoice-12.pdf"), pdfs.filteredList.map { it.title })
    }
}
