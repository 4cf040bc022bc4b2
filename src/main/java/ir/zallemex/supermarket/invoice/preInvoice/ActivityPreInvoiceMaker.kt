/*
 * Builds or edits a pre-invoice: a list of product rows, a customer, a date and a tax flag, stored
 * as one row of the pre_invoice table with the rows serialized to JSON. onCreate builds the form,
 * and when a positive pre_invoice_id arrives it fills the rows through loadPreInvoice and the
 * customer fields from a cursor. Every change to the rows or to the tax flag goes through
 * recalculateTotals, which rewrites sum and refreshes txtSumRows on the UI thread. Saving runs
 * onConfirmed for validation, then saveInvoice on a background thread, then onSaveDone on the UI.
 * The companion's option and delete dialogs are also called from other screens.
 */
package ir.zallemex.supermarket.invoice.preInvoice

import android.animation.LayoutTransition
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import app.person.balance.PersonDao
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rey.material.widget.CheckBox
import app.data.PreInvoiceDao
import database.KeyValue
import database.TableOps
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.buy_sell.add_edit.BuySellAddEditor
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.ProductDao
import app.media.BackgroundThenUi
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.my_selector.other.ActivitySelectList
import com.google.gson.reflect.TypeToken
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews
import widgets.TitleDescRow

class ActivityPreInvoiceMaker : SecureBaseActivity() {

    lateinit var lytAll: LinearLayout

    /**
     * Zero means no person is chosen; a passer-by invoice is also stored with person_id 0.
     */
    private var person_id: Long = 0
    /**
     * Zero marks a new pre-invoice; saveInvoice sets it after the first insert, so later saves
     * update that row.
     */
    private var pre_invoice_id: Long = 0
    /**
     * Running total written only by recalculateTotals and stored as the "sum" column.
     */
    private var sum: Double = 0.0

    lateinit var txtDateTime: TextView
    lateinit var chkRahgozar: CheckBox
    lateinit var txtPersonName: EditFieldView
    lateinit var txtSumRows: TextView
    lateinit var chkHaveTax: CheckBox
    lateinit var edtPersonName: MyEditText
    lateinit var edtPersonPhone: MyEditText
    lateinit var edtPersonAddress: MyEditText
    lateinit var listMaker: BuySellAddEditor

    /**
     * Shared by the date row and the sum row so both tables line up.
     */
    private val column_widths = arrayListOf(40, 10, 40, 10)

    /**
     * A non-negative sum is shown formatted with the app currency, and a negative one shows the
     * invalidNumber text instead of a price.
     */
    private fun updateSumText(maker: ActivityPreInvoiceMaker) {
        if (maker.sum >= 0) {
            maker.txtSumRows.text = Html.fromHtml(PriceFormatter.formatPlain(maker.sum) + " " + SupermarketApp.currency)
        }
        else if (maker.sum < 0) {
            maker.txtSumRows.text = maker.getString(R.string.invalidNumber)
        }
        else {
            maker.txtSumRows.setHint(R.string.ok)
        }
    }

    companion object {

        /**
         * Deletion happens only from the confirm button; index is passed through to deleteInvoice
         * unchanged.
         */
        fun showDeleteConfirm(activity: Activity, index: Int, pre_invoice_id: Long) {
            AppDialogs.showTwoButtonDialogWithDefaults(activity,
                activity.getString(R.string.confirmation),
                activity.getString(R.string.doRemove),
                activity.getString(R.string.confirmRemove),
                activity.getString(R.string.remove),
                onConfirm = {
                    deleteInvoice(pre_invoice_id, activity, index)
                }
            )
        }

        /**
         * Bottom sheet with an edit row and a remove row; index is the item's position when the
         * caller is ActivityInvoiceList, and this screen passes 0 because it finishes instead of
         * touching a list.
         */
        fun showOptionsDialog(activity: Activity, index: Int, person_id: Long, pre_invoice_id: Long) {
            val builder = DialogBuilder(activity)

            val cnt = activity.layoutInflater.inflate(R.layout.dialog_options, null)
            val txtTitle = cnt.findViewById<TextView>(R.id.txtHeader)
            txtTitle.text = activity.getText(R.string.register)
            val lytList = cnt.findViewById<LinearLayout>(R.id.lytTable)

            AppUtils.addTitledRow(activity, lytList, activity.getString(R.string.edit), activity.getString(R.string.editToman)) {
                openEditBuySell(activity, pre_invoice_id, person_id, builder)
            }
            AppUtils.addTitledRow(activity, lytList, activity.getString(R.string.confirmation), activity.getString(R.string.removePreInvoice)) {
                confirmDeleteFromDialog(activity, index, pre_invoice_id, builder)
            }

            AppUtils.showBottomSheet(activity, builder, cnt)
        }

        /**
         * The confirm dialog is opened before the sheet is dismissed, so the sheet's activity
         * reference is still in use while it is built.
         */
        private fun confirmDeleteFromDialog(activity: Activity, index: Int, pre_invoice_id: Long, builder: DialogBuilder) {
            showDeleteConfirm(activity, index, pre_invoice_id)
            builder.dismiss()
        }

        /**
         * The editor receives the pre-invoice id and the person as "buyer_id"; the sheet is
         * dismissed after the launch.
         */
        private fun openEditBuySell(activity: Activity, pre_invoice_id: Long, person_id: Long, builder: DialogBuilder) {
            activity.startActivity(
                Intent(
                    activity,
                    ActivityAddOrEditBuySell::class.java
                )
                    .putExtra("pre_invoice_id", pre_invoice_id)
                    .putExtra("buyer_id", person_id)
            )
            builder.dismiss()
        }

        /**
         * Marks the row as removed through the removed flag rather than deleting it, which is why
         * the load query filters on remove = 0.
         */
        private fun deleteInvoice(
            pre_invoice_id: Long,
            activity: Activity,
            index: Int
        ) {
            PreInvoiceDao.setRemoved(pre_invoice_id, true)

            AppUtils.showToast(activity, activity.getString(R.string.removeDone))

            // In the list screen the entry at index is dropped and the adapter notified, so index
            // must still match the invoices list; any other caller, such as this maker, is simply
            // finished.
            if (activity is ActivityInvoiceList) {
                activity.invoices.remove(activity.invoices[index])
                activity.adapter!!.notifyItemRemoved(index)
            } else {
                activity.finish()
            }
        }
    }

    /**
     * The key has the form "sku" plus the id, for example sku_id 12 gives "sku12", the same prefix
     * form that onActivityResult reads from the product picker.
     */
    private fun addSkuItem(maker: ActivityPreInvoiceMaker, sku_id: Long) {
        maker.listMaker.showProductPopup(maker, null, null, "sku$sku_id")
    }

    private fun openPersonSelect(maker: ActivityPreInvoiceMaker) {
        // When editing a stored pre-invoice that already has a person, the person cannot be
        // changed.
        if (maker.pre_invoice_id > 0 && maker.person_id > 0)
            return

        ActivitySelectList.launch(maker.self, ActivitySelectList.buyersType) { id -> setPerson(maker, id) }
    }

    /**
     * Stores the chosen id and shows the name looked up from it.
     */
    private fun setPerson(maker: ActivityPreInvoiceMaker, id: Long) {
        maker.person_id = id
        maker.txtPersonName.applyText(PersonDao.getName(maker.person_id))
    }

    private fun onSaveClick(maker: ActivityPreInvoiceMaker, it: View) {
        maker.onConfirmed()
    }

    private fun onShowOptionsClick(maker: ActivityPreInvoiceMaker, it: View) {
        showOptionsDialog(
            maker.self,
            0,
            maker.person_id,
            maker.pre_invoice_id
        )
    }

    /**
     * Rows are reloaded first so they reflect the new flag, then the total is recalculated with
     * it.
     */
    private fun onHaveTaxChanged(maker: ActivityPreInvoiceMaker, buttonView: CompoundButton, isChecked: Boolean) {
        maker.listMaker.reloadRows()
        maker.recalculateTotals()
    }

    /**
     * Switches between the typed customer fields and the person picker. Either way person_id and
     * the shown name are cleared, so switching discards any earlier selection.
     */
    private fun onRahgozarChanged(maker: ActivityPreInvoiceMaker, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            maker.edtPersonName.visibility = View.VISIBLE
            maker.edtPersonPhone.visibility = View.VISIBLE
            maker.edtPersonAddress.visibility = View.VISIBLE
            maker.txtPersonName.visibility = View.GONE
        } else {
            maker.edtPersonName.visibility = View.GONE
            maker.edtPersonPhone.visibility = View.GONE
            maker.edtPersonAddress.visibility = View.GONE
            maker.txtPersonName.visibility = View.VISIBLE
        }
        maker.person_id = 0
        maker.txtPersonName.setTextAsHtml("")
    }

    /**
     * The dialog is shown first and its content is added afterwards; the date view starts from the
     * text currently shown, and the button writes the chosen value back through onDateSelected.
     */
    private fun onDateClick(maker: ActivityPreInvoiceMaker, it: View) {
        val cntDateTime: View = maker.layoutInflater.inflate(R.layout.dialog_date_time, null)
        val dialog = AppDialogs.createStyledDialog(maker.self, cntDateTime)
        if (!maker.isFinishing) dialog.show()

        cntDateTime as ViewGroup
        val lytDateTime = cntDateTime.findViewById<LinearLayout>(R.id.lytTable)
        lytDateTime.gravity = Gravity.CENTER
        val txtTitle = cntDateTime.findViewById<TextView>(R.id.txtTitle)
        txtTitle.text = maker.getString(R.string.selectDate)

        var def_date = maker.txtDateTime.text.toString()
        val date = MyDateView(
            maker.self,
            lytDateTime,
            title = maker.getString(R.string.date),
            text = def_date,
            displayMode = MyDateView.getModeDateTime()
        )
        MyBtn(maker.self, lytDateTime, text = maker.getString(R.string.go)) { onDateSelected(maker, date, dialog) }

        AppUtils.applyFontToViews(cntDateTime)
    }

    private fun onDateSelected(maker: ActivityPreInvoiceMaker, date: MyDateView, dialog: Dialog) {
        maker.txtDateTime.text = date.getString()
        dialog.dismiss()
    }

    private fun onListChanged(maker: ActivityPreInvoiceMaker) {
        maker.recalculateTotals()
    }

    private fun openInvoicePreview(maker: ActivityPreInvoiceMaker) {
        maker.startActivity(
            Intent(
                maker.self,
                ActivityInvoiceA4::class.java
            )
                .putExtra("pre_invoice_id", maker.pre_invoice_id)
        )
    }

    private fun openInvoiceSettings(maker: ActivityPreInvoiceMaker) {
        maker.startActivity(
            Intent(
                maker.self,
                ActivityInvoiceSettings::class.java
            )
                .putExtra("pre_invoice_id", maker.pre_invoice_id)
        )
    }

    /**
     * Runs on the background thread started by onConfirmed. Tax is zeroed on every row when the
     * flag is off, so the stored JSON matches the total.
     */
    private fun saveInvoice(maker: ActivityPreInvoiceMaker) {

        val haveTax = maker.chkHaveTax.isChecked
        if (!haveTax) {
            for (item in maker.listMaker.listMaker) {
                item.tax = 0.0
            }
        }

        // Rows marked is_remove are gathered first and removed in a second loop, because removing
        // from the list while iterating over it would break the iteration.
        val removedItems = ArrayList<ListStruct>()
        for (item in maker.listMaker.listMaker) {
            if (item.is_remove == true) {
                removedItems.add(item)
            }
        }
        for (item in removedItems) {
            maker.listMaker.listMaker.remove(item)
        }

        // Recomputed after the removals so the stored sum matches the stored content.
        maker.recalculateTotals()

        val values = ArrayList<KeyValue>()
        values.add(KeyValue("content", Gson().toJson(maker.listMaker.listMaker)))
        // Passer-by invoices store person_id "0" with the typed contact details, while person
        // invoices store the id with empty contact fields, which is how onCreate tells them apart
        // on reload.
        if (maker.chkRahgozar.isChecked) {
            values.add(KeyValue("person_id", "0"))
            values.add(KeyValue("name", maker.edtPersonName.string))
            values.add(KeyValue("phone", maker.edtPersonPhone.string))
            values.add(KeyValue("address", maker.edtPersonAddress.string))
        } else {
            values.add(KeyValue("person_id", "${maker.person_id}"))
            values.add(KeyValue("name", ""))
            values.add(KeyValue("phone", ""))
            values.add(KeyValue("address", ""))
        }
        values.add(KeyValue("sum", "${maker.sum}"))
        values.add(KeyValue("have_tax", "${if (maker.chkHaveTax.isChecked) "1" else "0"}"))
        values.add(KeyValue(PreInvoiceDao.dateTimeColumn, "${maker.txtDateTime.text}"))

        // Updates the existing row by id; otherwise inserts and reads back the new id, which the
        // preview and settings screens then receive.
        if (maker.pre_invoice_id > 0) {
            TableOps.updateRowsWhere("pre_invoice", values, KeyValue("pre_invoice_id", "${maker.pre_invoice_id}"), true)
        } else {
            TableOps.insertRow("pre_invoice", values, true)
            maker.pre_invoice_id = database.DatabaseSetup.lastRowId("pre_invoice")
        }
    }

    /**
     * Called on the UI thread after saveInvoice, so the loading dialog is closed before the
     * follow-up dialog appears.
     */
    private fun onSaveDone(dialog: Dialog, maker: ActivityPreInvoiceMaker) {
        AppUtils.dismissSafely(dialog)
        maker.showPostSaveDialog()
    }

    /**
     * Sums each row that is not marked removed. The discount is a.off unless off_percent is
     * positive, in which case it is fee times percent over 100. Tax applies to the discounted fee
     * only when the flag is on and the row's tax is positive. For example, fee 1000 with
     * off_percent 10 gives off 100, and tax 9 gives 900*9/100 = 81, so the subtotal is 981. With
     * count 2 this adds 1962.
     */
    fun recalculateTotals() {
        sum = 0.0
        for (a in listMaker.listMaker) {
            if (a.is_remove)
                continue

            var off = a.off
            if (a.off_percent > 0) {
                off = (a.fee * a.off_percent) / 100.0
            }

            val tax = if (chkHaveTax.isChecked && a.tax > 0) {
                val fee_off = AppUtils.sumPrecise(a.fee, -off)

                ((fee_off * a.tax) / 100.0)

            } else {
                0.0
            }

            val subtotal = AppUtils.sumPrecise(a.fee, -off, tax)
            sum = AppUtils.sumPrecise(sum, subtotal * a.count)
        }

        // Posted to the UI thread because saveInvoice calls this method from a background thread.
        runOnUiThread {
            updateSumText(this)
        }
    }

    /**
     * The tax checkbox is set without its listener, since onCreate attaches that listener only
     * after loading. Rows with a product_id take the product's current tax, while other rows keep
     * their stored tax.
     */
    fun loadPreInvoice() {
        val content = PreInvoiceDao.getContent(pre_invoice_id)
        txtDateTime.text = PreInvoiceDao.getStringValue("pre_invoice", PreInvoiceDao.dateTimeColumn, pre_invoice_id)
        chkHaveTax.setCheckedImmediately(PreInvoiceDao.hasTax(pre_invoice_id))

        val type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
        listMaker.listMaker = GsonBuilder().create().fromJson(content, type)

        for (item in listMaker.listMaker) {
            if (item.product_id > 0) {
                item.tax = ProductDao.getTax(item.product_id)
            }
        }
        listMaker.reloadRows()
    }

    /**
     * A person is required unless the passer-by box is checked, and then at least a name is
     * required.
     */
    override fun onConfirmed() {
        if (!chkRahgozar.isChecked && person_id == 0L) {
            AppDialogs.showTwoButtonDialogWithDefaults(this, getString(R.string.notification), getString(R.string.selectPerson))
            return
        }
        if (chkRahgozar.isChecked && edtPersonName.string.isEmpty()) {
            AppDialogs.showTwoButtonDialogWithDefaults(this, getString(R.string.notification), getString(R.string.fillMinimum))
            return
        }

        val dialog = AppUtils.createLoadingDialog(this)
        // The save runs in the background; the loading dialog stays up until onSaveDone dismisses
        // it.
        BackgroundThenUi(this, { saveInvoice(this) }) { onSaveDone(dialog, this) }
    }

    /**
     * Offers invoice settings or the A4 preview, both opened with the pre_invoice_id set by the
     * save.
     */
    fun showPostSaveDialog() {
        AppDialogs.showTwoButtonDialogWithDefaults(
            self,
            getString(R.string.doneSuccessful),
            getString(R.string.seeInvoiceSettings),
            getString(R.string.seePreInvoice),
            getString(R.string.doneSuccessful),
            { openInvoiceSettings(this) },
            onConfirm = {
                openInvoicePreview(this)
            }
        )
    }

    /**
     * The product picker returns a "product..." or "sku..." string, and the non-null assertion
     * requires that extra to be present. A product goes straight to the row popup. A sku opens the
     * SKU list with the prefix stripped as the preselected id, and the pick comes back through
     * addSkuItem.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ProductDao.getRequestCode() && resultCode == RESULT_OK) {
            val value = data?.extras?.getString("product_id")!!

            if (value.startsWith("product")) {
                listMaker.showProductPopup(this, null, null, value)

            } else if (value.startsWith("sku")) {
                ActivitySelectList.launch(self, "sku", selectedId = value.replace("sku", "")) {
                    id -> addSkuItem(this, id)
                }
            }
        }
    }

    /**
     * Views are added to lytAll in creation order, which is the order they appear on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pre_invoice_maker)

        person_id = intent.getLongExtra("person_id", 0)
        pre_invoice_id = intent.getLongExtra("pre_invoice_id", 0)

        setTitleResId(R.string.register)
        disableRefresh()

        lytAll = findViewById(R.id.lytTable)

        chkRahgozar = FormViews.createCheckBox(
            this,
            lytAll,
            getString(R.string.account_passers_by)
        )

        txtPersonName =
            EditFieldView(
                this,
                lytAll,
                title = getString(R.string.personCustomer)
            ) { openPersonSelect(this) }

        edtPersonName = MyEditText(this, lytAll, title = getString(R.string.personCustomer))

        edtPersonPhone = MyEditText(
            this,
            lytAll,
            title = getString(R.string.mobile),
            inputType = MyEditText.integerType
        )

        edtPersonAddress = MyEditText(this, lytAll, title = getString(R.string.address))

        // Opened for a known person, the passer-by option and its fields are hidden; otherwise
        // only the typed fields are hidden and the picker stays visible.
        if (person_id > 0) {
            chkRahgozar.visibility = View.GONE
            edtPersonName.visibility = View.GONE
            edtPersonPhone.visibility = View.GONE
            edtPersonAddress.visibility = View.GONE

        } else {
            edtPersonName.visibility = View.GONE
            edtPersonPhone.visibility = View.GONE
            edtPersonAddress.visibility = View.GONE
            txtPersonName.visibility = View.VISIBLE
        }

        chkRahgozar.setOnCheckedChangeListener { buttonView, isChecked ->
            onRahgozarChanged(this, buttonView, isChecked)
        }

        // Shows the name for the id from the intent.
        txtPersonName.applyText(PersonDao.getName(person_id))

        val sectionDatePay = ExpandableSection(self, lytAll, title = getString(R.string.dateOfLink))

        val lytDatePay = TableLayout(self)
        sectionDatePay.lytBody.addView(lytDatePay)

        txtDateTime =
            TitleDescRow(
                self,
                lytDatePay,
                getString(R.string.date),
                "",
                5,
                column_widths
            ).txtDesc

        FormViews.alternateRowBackgrounds(self, lytDatePay, false)

        sectionDatePay.setOnClickListener { onDateClick(this, it) }

        listMaker = BuySellAddEditor(
            this,
            lytAll,
            BuySellAddEditor.otherMode()
        ) {
            onListChanged(this)
        }

        val sectionTax = ExpandableSection(self, lytAll, title = getString(R.string.haveTax))

        chkHaveTax = FormViews.createCheckBox(
            self,
            sectionTax.lytBody,
            getString(R.string.haveTaxSum)
        )

        val visibleDelayedLayout = ExpandableSection(self, lytAll, title = getString(R.string.visibleDelayedState))

        val lytSums = TableLayout(self)
        visibleDelayedLayout.lytBody.addView(lytSums)
        lytSums.setLayoutTransition(LayoutTransition())

        txtSumRows =
            TitleDescRow(
                self,
                lytSums,
                getString(R.string.sumRows),
                "",
                5,
                column_widths
            ).txtDesc

        findViewById<View>(R.id.btnSave).setOnClickListener { onSaveClick(this, it) }

        bottomView.txtRight.setOnClickListener { onShowOptionsClick(this, it) }

        // Uses the person from the intent; onResume sets the title again once the stored person_id
        // is known.
        setHeaderTitle("${getString(R.string.titleAddBuySell)} ${getString(R.string.toman)} ${PersonDao.getName(person_id)}")

        if (pre_invoice_id > 0) {
            loadPreInvoice()

            setTitleResId(R.string.editBuySell)

            // Only a row not marked removed is read. From that row, person_id 0 means a passer-by,
            // so its contact fields are restored; otherwise the stored person's name is shown and
            // the passer-by box is hidden.
            val cursor = SupermarketApp.database.rawQuery("SELECT * FROM pre_invoice WHERE pre_invoice_id = $pre_invoice_id AND remove = 0", null)
            while (cursor.moveToNext()) {
                person_id = Extensions.getCursorLong(cursor, "person_id")

                if (person_id == 0L) {
                    chkRahgozar.visibility = View.VISIBLE
                    chkRahgozar.setCheckedImmediately(true)

                    edtPersonName.setText(Extensions.getCursorString(cursor, "name"))
                    edtPersonPhone.setText(Extensions.getCursorString(cursor, "phone"))
                    edtPersonAddress.setText(Extensions.getCursorString(cursor, "address"))

                } else {
                    chkRahgozar.visibility = View.GONE

                    txtPersonName.setTextAsHtml(PersonDao.getName(person_id))
                }
            }
            cursor.close()

        } else {
            // A new pre-invoice starts with the current date and time, and the options button is
            // hidden because there is no stored row yet to edit or delete.
            txtDateTime.text = AppUtils.getPersianDateTime()

            bottomView.txtRight.visibility = View.GONE
        }

        // Attached last so that loading the stored tax flag does not trigger a row reload.
        chkHaveTax.setOnCheckedChangeListener { buttonView, isChecked ->
            onHaveTaxChanged(this, buttonView, isChecked)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)

        // With the volume-down scan preference on and a scanner present, the key resumes the
        // camera preview and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            && SupermarketApp.prefs.getBoolean("isScanByKeyVolumeDown", false)
            && listMaker.scanner != null
        ) {
            listMaker.scanner!!.resumeCameraPreview()
            return true
        } else {
            return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Stops the camera while the screen is not in the foreground.
     */
    override fun onPause() {
        super.onPause()

        if (listMaker.scanner != null) {
            listMaker.scanner?.stopCamera()
        }
    }

    /**
     * The title is chosen by whether a stored id exists, so it reads as editing after the first
     * save. Totals are recalculated because rows may have changed while another screen was open.
     */
    override fun onResume() {
        super.onResume()

        val titleRes = if (pre_invoice_id > 0) R.string.titleEditBuySell else R.string.titleAddBuySell
        setHeaderTitleOnUi("${getString(titleRes)} ${getString(R.string.toman)} ${PersonDao.getName(person_id)}")

        recalculateTotals()
    }
}
