/*
 * Exercises ActivityReport opened for a product, a store, a person or a fund account, each by a
 * single id extra. report() builds the screen and waits for its first rows. The tests then read
 * rows, selectedRows and the firstRow opening row, and change the period in three ways: by tapping
 * range words, by filling the date dialogs of edtFrom and edtTo, or by setting dateFromValue and
 * dateFrom and calling load. Loading finishes after setup, so each read waits for isRefreshing to
 * clear first. Data comes from the add screens, from the Shop helpers, or from rows written
 * straight into the tables.
 */
package ir.zallemex.supermarket.report.report_product_person

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AccountManager
import app.person.balance.PersonDao
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import deposit.DepositRepository
import ir.zallemex.supermarket.ActivityCharts
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.buy_sell.Shop
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.AppUtils
import tools.activity.ScreenRows
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportTest {
    /**
     * Same polling loop as the other tests: by default it runs 300 ms with a done() that never
     * holds.
     */
    private fun idle(ms: Long = 300, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }
    /**
     * Returns the first column of the first row as a Long; the query must return at least one row.
     */
    private fun id(sql: String) = SupermarketApp.database.rawQuery(sql, null).use { it.moveToFirst(); it.getLong(0) }
    /**
     * Waits up to 3 seconds for the first rows; an empty report comes back only after that whole
     * wait.
     */
    private fun report(extra: String, id: Long) =
        Robolectric.buildActivity(ActivityReport::class.java, Intent().putExtra(extra, id)).setup().get().also { r -> idle(3_000) { r.rows.isNotEmpty() } }

    @Test
    fun theReportsOfAProductItsStoreAndAPersonShowTheirOpeningMovementsAndThePersonHasAChart() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val product = Robolectric.buildActivity(ActivityAddOrEditProductNormal::class.java).setup().get()
        product.edtName.editText.setText("Rice"); product.edt_buy_price.editText.setText("100"); product.edt_input.editText.setText("12")
        product.bottomView.cardView.performClick(); idle(5_000) { product.isFinishing }
        val person = Robolectric.buildActivity(ActivityAddOrEditPerson::class.java).setup().get()
        person.edtName.editText.setText("Ali"); person.edtDebit.editText.setText("5000")
        person.bottomView.cardView.performClick(); idle(5_000) { person.isFinishing }

        val productReport = report("product_id", id("SELECT product_id FROM product"))
        // Rice was saved with an input of 12, so its report has one row of 12, and the store taken
        // from that movement shows the same row.
        assertEquals(listOf(12.0), productReport.rows.map { it.amount })
        val storeReport = report("store_id", id("SELECT store_id FROM in_out"))
        assertEquals(listOf(12.0), storeReport.rows.map { it.amount })
        val personId = id("SELECT person_id FROM person WHERE name = 'Ali'")
        val personReport = report("person_id", personId)
        // Ali's opening debit of 5000 shows as a single row, whichever of pay or receive holds it.
        assertEquals(listOf(5000.0), personReport.rows.map { it.payAmount + it.receiveAmount })

        val chart = Robolectric.buildActivity(ActivityCharts::class.java, Intent().putExtra("person_id", personId)).setup().get(); idle()
        assertFalse(chart.isFinishing)
    }

    @Test
    fun aPersonsReportEndsOnThePersonsBalance() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 3, pay = "1000")
        Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 2, pay = "1000")
        for (person in listOf(Shop.ali, Shop.sara)) {
            val r = report("person_id", person).also { r -> idle(3_000) { !r.isRefreshing } }
            // The last listed row's running balance must equal the balance PersonDao computes.
            assertEquals(PersonDao.getBalance(person), r.selectedRows.last().runningBalance, 0.0)
            // The footer text must show no literal <b> markup.
            assertFalse(r.findViewById<TextView>(R.id.txtTotal).text.toString().contains("<b>"))
            // Ali's invoice row reads buy and Sara's reads sell; either must open the invoice
            // view.
            val invoice = ScreenRows.click(r, r.getString(if (person == Shop.ali) R.string.buy else R.string.sell))!!
            assertEquals(ActivityViewBuySell::class.java.name, invoice.component!!.className)
        }
    }

    @Test
    fun aPersonsPeriodsListTheSalesInsideThem() {
        Shop.open()
        Shop.invoice(Intent().putExtra("seller_id", Shop.ali), 7)
        Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 1)
        Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 2)
        val old = AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -40)
        // Rewrites the date of the newest buy_sell row, so it must run right after the invoice it
        // dates; the time is fixed at 10:00:00.
        fun dateLast(days: Int) = SupermarketApp.database.execSQL("UPDATE buy_sell SET date_time = ? WHERE rowid = (SELECT MAX(rowid) FROM buy_sell)",
            arrayOf(AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -days) + " - 10:00:00"))
        // This dates Sara's two-item invoice 40 days back.
        dateLast(40)
        // A sale 7 days old is in Last month, not in Last week: the report root's 30 and 7 days including today.
        Shop.invoice(Intent().putExtra("buyer_id", Shop.sara), 4); dateLast(7)
        val r = report("person_id", Shop.sara)
        // Rows of type typeRowLimit are left out, leaving only sales.
        fun sales() = r.selectedRows.filter { it.type != r.typeRowLimit }.map { it.sellAmount }
        // The footer's Count is the number of sales listed, without the carried-over Remain row.
        fun tap(word: Int): List<Double> {
            ScreenRows.click(r, r.getString(word)); idle(3_000) { !r.isRefreshing }; idle()
            // The first run of digits in the footer is taken as the count.
            assertEquals(sales().size, Regex("\\d+").find(r.findViewById<TextView>(R.id.txtTotal).text)!!.value.toInt())
            return sales()
        }
        // Listed oldest first: 3000 from 40 days back, 6000 from 7 days back, 1500 from today, as
        // the range checks below confirm.
        assertEquals(listOf(3000.0, 6000.0, 1500.0), sales())
        assertEquals(listOf(6000.0, 1500.0), tap(R.string.last_month))
        assertEquals(listOf(1500.0), tap(R.string.last_week))
        assertEquals(listOf(1500.0), tap(R.string.today))
        // Under today, the opening row carries the two earlier sales: 3000 + 6000 = 9000.
        assertEquals(9000.0, r.firstRow.runningBalance, 0.0)
        tap(R.string.custom_date)
        for (field in listOf(r.edtFrom, r.edtTo)) {
            // Climbs from the inner text view to the first ancestor with a click listener, which
            // is the view that opens the date dialog.
            var v: View = field.getInnerTextView(); while (!v.hasOnClickListeners()) v = v.parent as View
            v.performClick()
            val part = old.split("/")
            // The date string is split on "/" into year, month and day for the dialog's three
            // fields.
            for ((id, i) in listOf(R.id.et_year to 0, R.id.et_month to 1, R.id.et_day to 2)) field.dialog.findViewById<MyEditText>(id).setText(part[i])
            field.dialog.findViewById<View>(R.id.btn_date_confirm).performClick()
        }
        idle(3_000) { !r.isRefreshing }
        // With both ends set to 40 days back, only the 3000 sale remains.
        assertEquals(listOf(3000.0), sales())
    }

    @Test
    fun aFundsPeriodOpensOnTheDepositsBeforeItOnly() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        fun day(n: Int) = AppUtils.shiftPersianDate(AppUtils.getPersianDate(), -n)
        // Deposits of 100, 200 and 1000 into fund account 7, made 60, 40 and 3 days back.
        for ((price, n) in listOf("100" to 60, "200" to 40, "1000" to 3))
            TableOps.insertRow("deposit", arrayListOf(KeyValue("fund_acc_id", "7"), KeyValue("price", price), KeyValue(DepositRepository.dateTimeColumn, day(n) + " - 10:00:00")), true)
        val r = report("fund_acc_id", 7).also { r -> idle(3_000) { !r.isRefreshing } }
        r.dateFromValue = AppUtils.parseTimeToMillis(day(50)); r.dateFrom = AppUtils.parseTimeToMillis(day(30))
        // The wait also needs firstRow back in rows, because the reload rebuilds them.
        r.load(); idle(3_000) { !r.isRefreshing && r.rows.contains(r.firstRow) }
        // With the two fields set to 50 and 30 days back, only the 100 deposit from 60 days back
        // comes before the period, so the opening total is 100, not 300.
        assertEquals(100.0, r.firstRow.runningTotal, 0.0)
        // firstRow is excluded by identity; of the rest only the 200 deposit is listed, so the
        // 1000 from 3 days back is left out as well.
        assertEquals(listOf(200.0), r.selectedRows.filter { it !== r.firstRow }.map { it.price })
    }
}
