/*
 * Records a return of goods against a buyer and a seller: it creates a new header row in
 * back_buy_sell with one in_out row per list entry, or edits an existing header and its rows.
 * onCreate reads the ids from the intent, switches to edit mode when a record id above zero is
 * given, fixes the direction in isInput, checks the matching permission, builds the form and, in
 * edit mode, loads the stored rows. Saving goes through onConfirmed, which hands edit mode to
 * saveEdited. All methods share buyerId, sellerId, belvaRaId, isInput and the editor's row list,
 * and initViews must run before loadFromDatabase because loading writes into the views and the
 * list it creates.
 */
package ir.zallemex.supermarket.back_from_buy_sale

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import belvara.BelvaRaRepository
import com.rey.material.widget.CheckBox
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import database.TableSchema
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.person.buy_sell.add_edit.BuySellAddEditor
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.ProductDao
import java.util.Collections
import app.media.BackgroundJob
import app.media.Constants
import app.media.ImageLoader
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions as CursorUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.my_selector.other.ActivitySelectList
import widgets.EditFieldView
import widgets.FormViews

class ActivityAddOrEditProductBack : SecureBaseActivity() {

    /**
     * Both person ids are replaced by the intent extras in onCreate, which default to -1, and in
     * edit mode again by the stored header row.
     */
    private var buyerId: Long = 0
    private var sellerId: Long = 0
    /**
     * Id of the header row: above zero from the intent means edit mode; in new mode onConfirmed
     * assigns it before anything is written, and the in_out rows and the image file name reuse it.
     */
    private var belvaRaId: Long = 0
    /**
     * Chooses the in_out column that receives each count (input or output), which person field can
     * be picked, and which permissions are checked.
     */
    private var isInput = true
    /**
     * Holds the header's update-time column, which is passed to the image loader with the record's
     * image key.
     */
    private var linkedId: Long = 0

    lateinit var lytAll: LinearLayout
    lateinit var listMaker: BuySellAddEditor
    lateinit var edtDateTime: MyDateView
    lateinit var edtSeller: EditFieldView
    lateinit var edtBuyer: EditFieldView
    lateinit var edtInfo: MyEditText
    lateinit var chkGoToInvoice: CheckBox

    fun getSellerId(): Long = sellerId
    fun getBuyerId(): Long = buyerId
    fun isInput(): Boolean = isInput

    /**
     * Close callback for the editor in buy mode; it does nothing.
     */
    private fun onInputListClosed() {
    }

    private fun onOutputListClosed() {
    }

    private fun onImageClicked() {
        AppDialogs.showImagePickerDialog(this)
    }

    private fun onBuyerClicked(view: View) {
        // The buyer can only be picked when isInput is true; onSellerClicked allows the seller
        // only in the opposite case.
        if (!isInput) return
        ActivitySelectList.launch(self, ActivitySelectList.buyersType) { value ->
            onBuyerSelected(value as Long)
        }
    }

    private fun onBuyerSelected(id: Long) {
        // Changing the buyer empties the row list and redraws it, so rows entered before the
        // change are dropped.
        listMaker.listMaker.clear()
        listMaker.reloadRows()
        buyerId = id
        edtBuyer.applyText(PersonDao.getName(buyerId))
    }

    private fun onSellerClicked(view: View) {
        if (isInput) return
        ActivitySelectList.launch(self, ActivitySelectList.sellersType) { value ->
            onSellerSelected(value as Long)
        }
    }

    private fun onSellerSelected(id: Long) {
        // As with the buyer, picking a seller discards the rows already entered.
        listMaker.listMaker.clear()
        listMaker.reloadRows()
        sellerId = id
        edtSeller.applyText(PersonDao.getName(sellerId))
    }

    private fun saveFromNavigation() {
        onConfirmed()
    }

    /**
     * Writes one list entry as a new in_out row; removed entries are skipped, so they are never
     * inserted.
     */
    fun saveInOutRow(struct: ListStruct) {
        if (struct.is_remove) return
        val keyValues = ArrayList<KeyValue>().apply {
            add(KeyValue("name", struct.name))
            add(KeyValue("back_attach_id", struct.back_attach_id.toString() + ""))
            // The row index is the entry's 1-based position in the list, e.g. the third entry gets
            // 3; saveEdited compares this stored value to detect moved rows.
            add(KeyValue("invoice_row_id", (listMaker.listMaker.indexOf(struct) + 1).toString() + ""))
            add(KeyValue("fee", struct.fee.toString() + ""))
            // The fee is written to both the fee and the price columns.
            add(KeyValue("price", struct.fee.toString() + ""))
            add(KeyValue("product_id", struct.product_id.toString() + ""))
            add(KeyValue("sku_id", struct.sku_id.toString() + ""))
            add(KeyValue("store_id", struct.store_id.toString() + ""))
            // With one side unset, e.g. buyer 12 and seller -1, the larger id 12 is stored as the
            // row's person.
            add(KeyValue("person_id", Math.max(buyerId, sellerId).toString() + ""))
            add(if (struct.isSub) KeyValue("is_sub", "1") else KeyValue("is_sub", "0"))
            add(KeyValue("back_buy_sell_id", belvaRaId.toString() + ""))
            add(KeyValue(InOutTable.dateTimeColumn, edtDateTime.getString()))
            // Only one of the two count columns is filled, which loadFromDatabase relies on when
            // it reads the count back.
            if (isInput) {
                add(KeyValue("input", struct.count.toString() + ""))
            } else {
                add(KeyValue("output", struct.count.toString() + ""))
            }
        }
        TableOps.insertRow("in_out", keyValues, true)
        // Marks the product and its inventory row as needing an update after the stock change.
        TableSchema.setMustUpdateFlag("product", struct.product_id)
        TableSchema.setMustUpdateFlag("inventory", struct.product_id)
    }

    /**
     * Opens the invoice screen for this record and closes the form.
     */
    fun openInvoice() {
        startActivity(
            Intent(this, ActivityInvoiceA4::class.java).putExtra("back_buy_sell_id", belvaRaId)
        )
        finish()
    }

    /**
     * Views are added to lytAll in call order, so this order is the on-screen order.
     */
    fun initViews() {
        img = MyImageView(self, lytAll) { onImageClicked() }.imageView
        edtSeller = EditFieldView(self, lytAll, title = getString(R.string.seller))
        edtBuyer = EditFieldView(self, lytAll, title = getString(R.string.buyer))

        // Person fields get names and click listeners only in new mode; in edit mode the persons
        // cannot be changed here and loadFromDatabase fills their names.
        if (!isLocked) {
            edtBuyer.applyText(PersonDao.getName(buyerId))
            edtSeller.applyText(PersonDao.getName(sellerId))
            edtBuyer.setOnClickListener { view -> onBuyerClicked(view) }
            edtSeller.setOnClickListener { view -> onSellerClicked(view) }
        }

        // The editor runs in buy mode when the buyer is the self person and in sell mode
        // otherwise, using buyerId as it stands when this runs.
        listMaker = if (buyerId == Constants.SELF_PERSON_ID) {
            BuySellAddEditor(self, lytAll, BuySellAddEditor.returnBuyMode()) { onInputListClosed() }
        } else {
            BuySellAddEditor(self, lytAll, BuySellAddEditor.returnSellMode()) { onOutputListClosed() }
        }

        edtDateTime = MyDateView(
            self,
            lytAll,
            title = getString(R.string.date_time),
            text = AppUtils.getPersianDateTime()
        )
        addField(edtDateTime, BelvaRaRepository.dateTimeColumn)

        edtInfo = MyEditText(
            self,
            lytAll,
            title = getString(R.string.factor_info),
            lines = 10,
            maxLength = 1000
        )
        addField(edtInfo, BelvaRaRepository.infoColumn)

        chkGoToInvoice = FormViews.createCheckBox(self, lytAll, getString(R.string.view_invoice))

        // The invoice checkbox is hidden (8 is View.GONE) when the buyer is the self person.
        if (buyerId == Constants.SELF_PERSON_ID) {
            chkGoToInvoice.setVisibility(8)
        }
    }

    /**
     * In edit mode every save goes to saveEdited; the checks below apply only to new records.
     */
    override fun onConfirmed() {
        if (isLocked) {
            saveEdited()
            return
        }

        // At least one of the two persons must have a positive id; both still at -1 from the
        // intent stops the save.
        if (buyerId <= 0 && sellerId <= 0) {
            AppUtils.showMessage(this, R.string.exception_buyer_or_seller_required)
            return
        }

        if (!validateRows()) return

        // The id is generated before the image file and rows are written so that header, in_out
        // rows and image file name all share it.
        belvaRaId = TableOps.generateId("back_buy_sell")

        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "back_buy_sell_$belvaRaId.jpg")
        }

        val keyValues = ArrayList<KeyValue>().apply {
            add(KeyValue("back_buy_sell_id", "" + belvaRaId))
            add(KeyValue("amount", getTotalAmount().toString() + ""))
            add(KeyValue("buyer_id", buyerId.toString() + ""))
            add(KeyValue("seller_id", sellerId.toString() + ""))
            add(KeyValue(BelvaRaRepository.infoColumn, edtInfo.string))
            add(KeyValue(BelvaRaRepository.dateTimeColumn, edtDateTime.getString()))
        }
        TableOps.insertRow("back_buy_sell", keyValues, true)

        listMaker.listMaker.forEach { struct ->
            saveInOutRow(struct)
        }

        // Both balances are updated, since either side of the return may be a stored person.
        PersonDao.updateBalance(buyerId)
        PersonDao.updateBalance(sellerId)

        // Inventory is synced for every entry, removed ones included.
        listMaker.listMaker.forEach { struct ->
            InventoryDao.syncProduct(struct.product_id)
        }

        AppUtils.showMessage(this, R.string.data_saved)

        if (chkGoToInvoice.isChecked) {
            openInvoice()
        }

        finish()
    }

    /**
     * Saves changes to an existing record: the header gets the new total, info and date, and each
     * row is handled by its flags.
     */
    fun saveEdited() {
        if (!validateRows()) return

        var totalAmount = 0.0
        listMaker.listMaker.forEach { struct ->
            if (!struct.is_remove) {
                totalAmount = AppUtils.sumPrecise(totalAmount, struct.count * struct.fee)
            }
        }

        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "back_buy_sell_$belvaRaId.jpg")
        }

        val buySellValues = ArrayList<KeyValue>().apply {
            add(KeyValue("amount", "" + getTotalAmount()))
            add(KeyValue(BelvaRaRepository.infoColumn, edtInfo.string))
            add(KeyValue(BelvaRaRepository.dateTimeColumn, edtDateTime.getString()))
        }
        TableOps.updateRowsWhere(
            "back_buy_sell",
            buySellValues,
            KeyValue("back_buy_sell_id", "" + belvaRaId),
            true
        )

        listMaker.listMaker.forEach { struct ->
            // A row whose position changed is saved again with its new row index
            if (struct.invoice_row_id != listMaker.listMaker.indexOf(struct) + 1) {
                struct.is_edited = true
            }

            if (struct.is_edited) {
                // Removed rows are not deleted; their in_out row is flagged removed and the
                // product's inventory is marked for update.
                if (struct.is_remove) {
                    InOutTable.setRemove(struct.inout_id, true)
                    TableSchema.setMustUpdateFlag("inventory", struct.product_id)
                } else if (struct.inout_id == 0L) {
                    saveInOutRow(struct)
                } else {
                    // Existing rows get only name, position, fee, date and count rewritten;
                    // product, sku, store and attach ids keep their stored values.
                    val rowValues = ArrayList<KeyValue>().apply {
                        add(KeyValue("name", struct.name))
                        add(KeyValue("invoice_row_id", (listMaker.listMaker.indexOf(struct) + 1).toString() + ""))
                        add(KeyValue("fee", struct.fee.toString() + ""))
                        add(KeyValue(InOutTable.dateTimeColumn, edtDateTime.getString()))
                        if (isInput) {
                            add(KeyValue("input", struct.count.toString() + ""))
                        } else {
                            add(KeyValue("output", struct.count.toString() + ""))
                        }
                    }
                    TableOps.updateRowsWhere(
                        "in_out",
                        rowValues,
                        KeyValue("in_out_id", struct.inout_id.toString() + ""),
                        true
                    )

                    if (struct.product_id > 0) {
                        TableSchema.setMustUpdateFlag("product", struct.product_id)
                        TableSchema.setMustUpdateFlag("inventory", struct.product_id)
                    }
                }
            }
        }

        // Both person rows are flagged before applyUpdates runs, so the flags set during this save
        // are included.
        TableSchema.setMustUpdateFlag("person", buyerId)
        TableSchema.setMustUpdateFlag("person", sellerId)

        TableSchema.applyUpdates()

        AppUtils.showMessage(this, R.string.data_edited)

        if (chkGoToInvoice.isChecked) {
            openInvoice()
        }

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_edit_product_factor)

        lytAll = findViewById(R.id.layoutAll)
        // All three extras default to -1 when absent, which keeps the form in new mode and leaves
        // both persons unset.
        belvaRaId = intent.getLongExtra("back_buy_sell_id", -1)
        buyerId = intent.getLongExtra("buyer_id", -1)
        sellerId = intent.getLongExtra("seller_id", -1)

        this.setLocked(belvaRaId > 0)
        if (isLocked) {
            // In edit mode the direction comes from the stored record; in new mode it is input
            // when the seller passed in is the self person.
            isInput = BelvaRaRepository.isSellerSelf(belvaRaId)
        } else {
            isInput = (sellerId == Constants.SELF_PERSON_ID)
        }

        setHeaderTitle(if (isLocked) {
            getString(R.string.edit_factor_no)
        } else {
            getString(if (isInput) R.string.back_from_sale else R.string.back_from_buy)
        })

        if (isLocked) {
            if (isInput) {
                // Edit permissions are checked against this record's id, while the add permissions
                // below pass 0.
                if (PermissionManager.isDenied(PermissionManager._EDIT_BACK_SELL_PERMISSION, belvaRaId)) {
                    showErrorAndExit()
                }
            } else {
                if (PermissionManager.isDenied(PermissionManager._EDIT_BACK_BUY_PERMISSION, belvaRaId)) {
                    showErrorAndExit()
                }
            }
        } else {
            if (isInput) {
                if (PermissionManager.isDenied(PermissionManager._ADD_BACK_SELL_PERMISSION, 0)) {
                    showErrorAndExit()
                }
            } else {
                if (PermissionManager.isDenied(PermissionManager._ADD_BACK_BUY_PERMISSION, 0)) {
                    showErrorAndExit()
                }
            }
        }

        initViews()

        // The save button runs saveFromNavigation wrapped in a BackgroundJob.
        val bottomSave = BackgroundJob({ saveFromNavigation() })
        bottomView.setClickListener(bottomSave)

        // Loading runs after initViews, because it writes into the views and the row list that
        // initViews creates.
        if (isLocked) {
            loadFromDatabase()
        }
    }

    /**
     * Each non-removed row linked to a source row through back_attach_id must not exceed that
     * row's maximum; e.g. a maximum of 5 and a count of 6 shows an error with the row name put in
     * place of # and stops at that first row.
     */
    fun validateRows(): Boolean {
        listMaker.listMaker.forEach { struct ->
            if (!struct.is_remove && struct.back_attach_id != 0L) {
                val maxAmount = InOutTable.getMaxAmount(struct.back_attach_id)
                if (struct.count > maxAmount) {
                    val msg = if (isInput) {
                        getString(R.string.msg_max_back_in_amount_exceeded).replace("#", struct.name)
                    } else {
                        getString(R.string.msg_max_back_out_amount_exceeded).replace("#", struct.name)
                    }
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        self,
                        getString(R.string.error),
                        msg,
                        negativeText = ""
                    )
                    return false
                }
            }
        }
        return true
    }

    /**
     * Fills the form from the header row, then rebuilds the list from the record's in_out rows
     * that are not flagged removed.
     */
    fun loadFromDatabase() {
        var c = SupermarketApp.database.rawQuery(
            "SELECT * FROM back_buy_sell where back_buy_sell_id = '$belvaRaId' ;",
            null
        )
        // If no header row matches, the persons, info and date keep their current values.
        if (c.moveToFirst()) {
            buyerId = CursorUtils.getCursorLong(c, "buyer_id")
            sellerId = CursorUtils.getCursorLong(c, "seller_id")
            linkedId = CursorUtils.getCursorLong(c, BelvaRaRepository.updateTimeColumn)

            edtBuyer.applyText(PersonDao.getName(buyerId))
            edtSeller.applyText(PersonDao.getName(sellerId))
            edtInfo.setText(CursorUtils.getCursorString(c, BelvaRaRepository.infoColumn))
            edtDateTime.setText(CursorUtils.getCursorString(c, BelvaRaRepository.dateTimeColumn))
        }
        c.close()

        c = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out " +
                    "WHERE back_buy_sell_id = $belvaRaId " +
                    "AND ${InOutTable.removeColumn} = 0",
            null
        )
        while (c.moveToNext()) {
            val struct = ListStruct()
            struct.name = CursorUtils.getCursorString(c, "name")
            struct.invoice_row_id = CursorUtils.getCursorInt(c, "invoice_row_id")
            struct.inout_id = CursorUtils.getCursorLong(c, "in_out_id")
            struct.back_attach_id = CursorUtils.getCursorLong(c, "back_attach_id")
            struct.product_id = CursorUtils.getCursorLong(c, "product_id")
            struct.sku_id = CursorUtils.getCursorLong(c, "sku_id")
            struct.fee = CursorUtils.getCursorDouble(c, "fee")
            struct.isSub = (CursorUtils.getCursorInt(c, "is_sub") == 1)
            // An entry counts as having a sub product when the product's getZarib value is
            // non-zero.
            struct.haveSubProduct = (ProductDao.getZarib(struct.product_id) != 0.0)
            // Only one count column is filled per row, so the larger one is the count, e.g. input
            // 3 and output 0 gives 3.
            struct.count = Math.max(
                CursorUtils.getCursorDouble(c, "input"),
                CursorUtils.getCursorDouble(c, "output")
            )

            // For rows linked to a product the stored name and is_sub value are replaced by
            // current product data, and a sku name is appended when a sku is set.
            if (struct.product_id > 0) {
                struct.name = LedgerQueries.loadProduct(struct.product_id).name
                struct.unit = ProductDao.getUnit(struct.product_id)
                struct.sub_unit = ProductDao.getUnitSub(struct.product_id)
                struct.isSub = ProductDao.hasZarib(struct.product_id)

                if (struct.sku_id > 0) {
                    struct.name = struct.name + " " + LedgerQueries.loadSku(struct.sku_id).name
                }
            }

            listMaker.listMaker.add(struct)
        }
        c.close()

        // Sorting by the stored row index restores the saved order, which saveEdited later
        // compares positions against to detect moves.
        Collections.sort(listMaker.listMaker) { o1, o2 -> o1.invoice_row_id.compareTo(o2.invoice_row_id) }
        listMaker.reloadRows()

        ImageLoader().loadImage(this, "back_buy_sell_$belvaRaId", img, linkedId)
    }

    /**
     * Sums count times fee over non-removed rows with sumPrecise; e.g. 2 at 1500 and 3 at 200
     * gives 3600, and an empty list gives 0.0.
     */
    fun getTotalAmount(): Double {
        var total = 0.0
        listMaker.listMaker.forEach { struct ->
            if (!struct.is_remove) {
                total = AppUtils.sumPrecise(total, struct.count * struct.fee)
            }
        }
        return total
    }
}
