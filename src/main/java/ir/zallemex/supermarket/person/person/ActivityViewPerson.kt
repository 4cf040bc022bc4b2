/*
 * Shows one person's details and balance as a column of rows, plus rows that start a sale,
 * purchase, return, pre-invoice or chart for that person. onCreate checks the "person_id" extra
 * and wires the edit card, the report icon and pull-to-refresh. loadDetails rebuilds the whole
 * column from the database each time it runs. addRow builds every row, drops empty ones and
 * attaches each row's tap action.
 */
package ir.zallemex.supermarket.person.person

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import app.media.ImageLoader
import app.person.balance.PersonDao
import ir.zallemex.supermarket.ActivityCharts
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView

/**
 * One person's view, opened with "person_id": image, details and balance, with the person's
 * deals, sale, purchase, returns, pre-invoices and charts one tap away. The card opens the edit
 * screen.
 */
class ActivityViewPerson : SecureBaseActivity() {

    /**
     * Stays 0 only when no id came in, and in that case onCreate finishes before anything else
     * uses it.
     */
    private var personId = 0L
    private var container: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_edit)
        personId = intent.getLongExtra("person_id", 0L)
        // A missing extra comes back as 0, so this closes the screen before any query runs.
        if (personId == 0L) {
            AppUtils.showMessage(this, R.string.id_not_found)
            finish()
            return
        }
        container = findViewById(R.id.the_scroll_view)
        // The edit card and the report icon both pass the same person_id on.
        bottomView.txtRight.visibility = View.GONE
        bottomView.cardView.setOnClickListener {
            startActivity(Intent(this, ActivityAddOrEditPerson::class.java).putExtra("person_id", personId))
        }
        findViewById<View>(R.id.imgSetting).setOnClickListener {
            startActivity(Intent(this, ActivityReport::class.java).putExtra("person_id", personId))
        }
        swipeRefreshLayout.setOnRefreshListener { loadDetails() }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so edits made on the edit screen show on return.
        loadDetails()
    }

    /**
     * A row with no value and no tap action is skipped. A row with a tap action is always kept,
     * even when its value is "". Nothing here adds the row to container; it is handed container
     * when it is constructed.
     */
    private fun addRow(label: Int, value: String?, click: (() -> Unit)? = null) {
        if (value.isNullOrEmpty() && click == null) return
        val row = EditFieldView(self, container, value ?: "", descText = getString(label))
        if (click != null) row.setOnClickListener { click() }
    }

    fun loadDetails() {
        // Clearing first stops rows from stacking up on every resume or refresh.
        container!!.removeAllViews()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM person WHERE person_id = ?", arrayOf("" + personId)
        )
        // No row means the person no longer exists, for example after being deleted from the edit
        // screen, so the screen closes.
        if (!cursor.moveToFirst()) {
            cursor.close()
            AppUtils.showMessage(this, R.string.id_not_found)
            finish()
            return
        }
        val name = Extensions.getCursorString(cursor, "name")
        setHeaderTitle(name)
        val image = MyImageView(self, container)
        // The image is looked up under the key "person_<id>".
        ImageLoader().loadImage(this, "person_$personId", image.imageView, personId)

        addRow(R.string.name, name)
        val phone = Extensions.getCursorString(cursor, "phone")
        // The phone row is tappable only when there is a number to dial.
        if (!phone.isNullOrEmpty()) addRow(R.string.phone, phone) { AppUtils.dialNumber(this, phone) }
        addRow(R.string.address, Extensions.getCursorString(cursor, "address"))
        addRow(R.string.postal_code, Extensions.getCursorString(cursor, "postal_code"))
        addRow(R.string.birthday, Extensions.getCursorString(cursor, "birthday"))
        addRow(R.string.national_id, Extensions.getCursorString(cursor, "code_shenase_meli"))
        addRow(R.string.economic_code, Extensions.getCursorString(cursor, "code_eghtesadi"))
        addRow(R.string.location_person, Extensions.getCursorString(cursor, "location"))
        addRow(R.string.note, Extensions.getCursorString(cursor, "info"))
        // Every column has been read by this point, so the cursor can be closed before the balance
        // calls.
        cursor.close()

        // Recomputing the balance first keeps the figure below current after deals made on other
        // screens.
        PersonDao.updateBalance(personId)
        addRow(R.string.balance, PriceFormatter.format2(PersonDao.getBalance(personId)) + " " + SupermarketApp.currency) {
            startActivity(Intent(this, ActivityReport::class.java).putExtra("person_id", personId))
        }
        addRow(R.string.add_sell, "") {
            // For a sale the person is passed as the buyer; for a purchase, just below, as the
            // seller.
            startActivity(Intent(this, ActivityAddOrEditBuySell::class.java).putExtra("buyer_id", personId))
        }
        addRow(R.string.add_buy, "") {
            startActivity(Intent(this, ActivityAddOrEditBuySell::class.java).putExtra("seller_id", personId))
        }
        addRow(R.string.add_back_sell, "") {
            startActivity(Intent(this, ActivityAddOrEditProductBack::class.java).putExtra("buyer_id", personId))
        }
        addRow(R.string.add_back_buy, "") {
            startActivity(Intent(this, ActivityAddOrEditProductBack::class.java).putExtra("seller_id", personId))
        }
        // There are two pre-invoice rows: this one lists the person's pre-invoices, and the next
        // one creates a new one.
        addRow(R.string.pre_invoice, "") {
            startActivity(Intent(this, ActivityInvoiceList::class.java).putExtra("person_id", personId))
        }
        addRow(R.string.pre_invoice, getString(R.string.create_new)) {
            startActivity(Intent(this, ActivityPreInvoiceMaker::class.java).putExtra("person_id", personId))
        }
        addRow(R.string.charts, "") {
            startActivity(Intent(this, ActivityCharts::class.java).putExtra("person_id", personId))
        }
        // The spinner is only stopped on a successful load; the missing-person path finishes the
        // screen instead.
        swipeRefreshLayout.isRefreshing = false
    }
}
