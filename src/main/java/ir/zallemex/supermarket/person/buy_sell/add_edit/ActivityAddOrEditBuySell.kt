/*
 * Builds the screen for entering a new buy or sell invoice or editing a saved one, and writes the
 * invoice to the local database. onCreate reads the intent extras, picks buy or sell mode and new
 * or existing, reserves an id for a new invoice, builds the views in createView and then fills the
 * row list from a pre-invoice, a saved invoice or a stored draft. BuySellAddEditor holds the rows,
 * and row, discount and payment changes lead into calculateTotal. calculateTotal keeps amount, pay
 * and cheque_total in fields that the save paths read back. Payments and cheques added in child
 * screens are stored as drafts tied to buy_sell_id and reread in onResume; finalizeDrafts turns
 * them into final records inside onConfirmed for new invoices and inside validateAndSave for saved
 * ones. Unsaved rows of a new invoice are kept as JSON in a setting by onPause and offered again
 * by loadDraft.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import app.account.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rey.material.widget.CheckBox
import database.KeyValue as ColumnValue
import database.DatabaseSetup
import database.LedgerQueries
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import app.inout.InOutTable
import inventory.StockTable
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.product.product.ProductDao
import kotlin.math.abs
import kotlin.math.max
import ui.order.OrderTableView as OrderTable
import payment.PayReceiveTable
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import app.data.PreInvoiceDao
import premium.PremiumManager
import service.ServiceRepo
import app.media.Constants
import app.media.ImageLoader
import sku.SkuRepo
import sms.SmsSender
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.my_selector.other.ActivitySelectList
import com.google.gson.reflect.TypeToken
import widgets.EditFieldView
import widgets.FormViews
import views.TitledBox
import app.withdrawal.WithdrawalTable

class ActivityAddOrEditBuySell : SecureBaseActivity() {

    lateinit var lytAll: LinearLayout
    lateinit var edtBuyer: EditFieldView
    lateinit var edtSeller: EditFieldView
    lateinit var payFlexView: MyFlexView
    lateinit var chequeFlexView: MyFlexView
    lateinit var edtOff: MyEditText
    lateinit var edtOffPercent: MyEditText
    lateinit var edtPayRecive: MyEditText
    lateinit var edtInfo: MyEditText
    lateinit var edtInvoiceNumber: MyEditText
    lateinit var edtDateTime: MyDateView
    lateinit var chkGoToInvoice: CheckBox
    lateinit var chkHaveTax: CheckBox
    /**
     * Row editor for the invoice. Its listMaker list holds one ListStruct per row, and the
     * callback passed in createView runs calculateTotal after row changes.
     */
    lateinit var listMaker: BuySellAddEditor
    // Buys have no tax box, and before the box exists there is nothing to read.
    fun isTaxLocked() = isEditMods || !this::chkHaveTax.isInitialized
    lateinit var btnCheckOut: View
    lateinit var btnSave: MyBtn
    lateinit var txtTitleBottom: TextView
    lateinit var rowList: ArrayList<ListStruct>
    lateinit var offSelector: MySelector
    /**
     * Party ids. They start as the intent extras, may be replaced by the pickers, a pre-invoice or
     * the saved row, and are written as payer_id and receiver_id on payments and cheques.
     */
    private var buyer_id: Long = 0L
    private var seller_id: Long = 0L
    private var buy_sell_id: Long = 0L
    /**
     * Id of the single pay_recive row that edtPayRecive edits on a saved invoice. It stays 0 for
     * new invoices and for saved ones with zero or several such rows.
     */
    private var pay_recive_id: Long = 0L
    private var order_id: Long = 0L
    private var pre_invoice_id: Long = 0L
    /**
     * Fund column read from the saved buy_sell row; it is only passed on to the image loader.
     */
    private var selectedFundId: Long = 0
    /**
     * True selects buy mode: buy titles, buy permissions, the editor's buy mode, no tax box and no
     * invoice number field. False is sell mode.
     */
    private var isEditMods: Boolean = false
    private var currency: String = ""
    /**
     * Invoice total after row discounts, row tax and the invoice-level discount, as last computed
     * by calculateTotal.
     */
    private var amount = 0.0
    /**
     * Sum of the amount typed in edtPayRecive plus every other non-removed payment row of this
     * invoice, rebuilt by loadPayRecives.
     */
    private var pay = 0.0
    /**
     * Sum of each row's discount times its count, rebuilt on every calculateTotal run.
     */
    private var beforPay = 0.0
    /**
     * Sum of the non-removed cheques of this invoice whose is_passed value is not 3, rebuilt by
     * loadCheques.
     */
    private var cheque_total = 0.0
    /**
     * Set to false when the user chooses the final-save button in the stock warning, so the rerun
     * of onConfirmed skips checkStock.
     */
    private var checkExistLsT = true
    /**
     * Set to false when the user accepts the overpay dialog, so the rerun of onConfirmed or
     * validateAndSave skips the overpay check.
     */
    private var confirmMods: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops before any layout is set when the account check fails, so none of the lateinit
        // views exist on this path.
        if (!AccountManager.isLoggedIn()) {
            AppUtils.showToast(this, getString(R.string.account_is_expired))
            finish()
            return
        }
        setContentView(R.layout.activity_add_or_edit_buy_sell)
        currency = SupermarketApp.currency
        // Missing party and pre-invoice extras default to -1, so later checks test for values
        // above zero rather than for zero.
        buyer_id = intent.getLongExtra("buyer_id", -1)
        seller_id = intent.getLongExtra("seller_id", -1)
        pre_invoice_id = intent.getLongExtra("pre_invoice_id", -1)
        // The order id is read under the key orderr_id, exactly as written here; callers must use
        // the same spelling or no order is loaded.
        order_id = intent.getLongExtra("orderr_id", 0)

        buy_sell_id = intent.getLongExtra("buy_sell_id", 0)
        // A positive buy_sell_id extra means an existing invoice is being edited; the branches
        // below read that choice back through isLocked.
        setLocked(buy_sell_id > 0L)

        // A saved invoice takes its mode from BuySellRepository.isDefaultBuyer; a new one is a buy
        // when the buyer extra equals Constants.SELF_PERSON_ID.
        isEditMods = if (isLocked) {
            BuySellRepository.isDefaultBuyer(buy_sell_id)
        } else {
            buyer_id == Constants.SELF_PERSON_ID
        }
        // a new invoice reserves its id before the screen is built
        Thread {
            if (!isLocked) buy_sell_id = TableOps.generateId("buy_sell") //create new id if not exist
        }.apply { start() }.join()

        if (isLocked) {
            if (isEditMods) {
                setHeaderTitle(getString(R.string.edit_buy))
            } else {
                setHeaderTitle(getString(R.string.edit_sell))
            }
        } else {
            if (isEditMods) {
                setHeaderTitle(getString(R.string.buy))
            } else {
                setHeaderTitle(getString(R.string.sell))
            }
        }

        if (!isLocked) {
            // A new invoice whose buyer and seller are both the self person is rejected before any
            // view is built.
            if (buyer_id == Constants.SELF_PERSON_ID && seller_id == Constants.SELF_PERSON_ID) {
                AppUtils.showMessage(this, R.string.error_same_buyer_seller)
                finish()
                return
            }
        }

        //check permtion
        if (isLocked) {
            // The permission checked depends on edit or new and on buy or sell; edit checks pass
            // the invoice id, while new checks pass 0.
            if (isEditMods) {
                if (PermissionManager.isDenied(PermissionManager._EDIT_BUY_PERMISSION, buy_sell_id))
                    onAccessDenied()
            } else {
                if (PermissionManager.isDenied(PermissionManager._EDIT_SELL_PERMISSION, buy_sell_id))
                    onAccessDenied()
            }
        } else {
            if (isEditMods) {
                if (PermissionManager.isDenied(PermissionManager._ADD_BUY_PERMISSION, 0L))
                    onAccessDenied()
            } else {
                if (PermissionManager.isDenied(PermissionManager._ADD_SELL_PERMISSION, 0L))
                    onAccessDenied()
            }
        }

        rowList = ArrayList<ListStruct>()
        lytAll = findViewById(R.id.SaleOrPurchesInvoice_layout_main)
        txtTitleBottom = findViewById(R.id.Activity_Main_txt_title)
        confirmMods = true

        // createView has to run before the loaders below, because they write into the views it
        // creates.
        createView()
        // Only one row source is used: a pre-invoice id wins over an existing invoice, and a new
        // invoice without a pre-invoice offers the stored draft instead.
        if (pre_invoice_id > 0) {
            loadPreInvoice()
        } else if (isLocked) {
            loadBuySell()
        } else {
            loadDraft()
        }

        // Order rows are loaded after that source and replace whatever list it set.
        if (order_id > 0) {
            loadOrders()
        }
        // Only new sell invoices get a suggested number; buys hide the field and saved invoices
        // show their stored number.
        if (!isLocked && !isEditMods) {
            edtInvoiceNumber.setText("" + BuySellRepository.nextInvoiceNumber())
        }
    }

    /**
     * Views are appended to lytAll in the order they are created here, and that order is the order
     * on screen.
     */
    fun createView() {
        img = MyImageView(self, lytAll, onClick = {
            AppDialogs.showImagePickerDialog(this@ActivityAddOrEditBuySell)
        }).imageView

        edtSeller = EditFieldView(self, lytAll, hint = getString(R.string.seller))

        edtBuyer = EditFieldView(self, lytAll, hint = getString(R.string.buyer))

        // Party pickers are wired only for new invoices; a saved invoice shows names filled in by
        // loadBuySell and cannot change its parties.
        if (!isLocked) {
            edtBuyer.applyText(PersonDao.getName(buyer_id))
            edtSeller.applyText(PersonDao.getName(seller_id))

            // In buy mode only the seller can be picked and in sell mode only the buyer, because
            // the other side is the self person. Admins also see the picked person's balance in
            // the field.
            edtSeller.setOnClickListener {
                if (isEditMods) {
                    ActivitySelectList.launch(self, ActivitySelectList.getSellersTypeName(),
                        onSelect = { persId ->
                            seller_id = persId
                            edtSeller.applyText(PersonDao.getName(seller_id))
                            if (PermissionManager.isAdmin())
                                edtSeller.applyText(
                                    PersonDao.getName(seller_id) + "  (" + getString(R.string.balance) + ": " +
                                            PriceFormatter.formatSigned(PersonDao.getBalance(seller_id)) + " " +
                                            SupermarketApp.currency + ")"
                                )
                        })
                }
            }
            edtBuyer.setOnClickListener {
                if (!isEditMods) {
                    ActivitySelectList.launch(self, ActivitySelectList.getBuyersTypeName(),
                        onSelect = { persId ->
                            buyer_id = persId
                            edtBuyer.applyText(PersonDao.getName(buyer_id))
                            if (PermissionManager.isAdmin())
                                edtBuyer.applyText(
                                    PersonDao.getName(buyer_id) + "  (" + getString(R.string.balance) + ": " +
                                            PriceFormatter.formatSigned(PersonDao.getBalance(buyer_id)) + " " +
                                            SupermarketApp.currency + ")"
                                )
                        })
                }
            }
        }

        // The editor gets buy or sell mode from isEditMods, and its callback recalculates totals
        // after row edits.
        listMaker = BuySellAddEditor(
            self,
            lytAll,
            if (isEditMods) BuySellAddEditor.buyMode() else BuySellAddEditor.sellMode()
        ) {
            calculateTotal()
        }

        FormViews.createTextView(this, lytAll, "")
        FormViews.createTextView(this, lytAll, getString(R.string.discount), gravity = Gravity.CENTER)

        val llytOff = LinearLayout(this)
        llytOff.orientation = LinearLayout.HORIZONTAL
        llytOff.gravity = Gravity.CENTER
        lytAll.addView(llytOff)
        edtOff = MyEditText(
            self,
            llytOff,
            hint = getString(R.string.priceoff),
            inputtype = MyEditText.decimalType
        )
        // Each keystroke in either discount field recomputes the total right away.
        edtOff.addWorkWatcher {
            calculateTotal()
        }

        edtOffPercent = MyEditText(
            self,
            llytOff,
            hint = getString(R.string.percent),
            inputtype = MyEditText.integerType,
            maxLenght = 5
        )
        edtOffPercent.addWorkWatcher {
            calculateTotal()
        }

        offSelector = MySelector(
            self, llytOff, title = AppUtils.wrapBold(getString(R.string.off_type))
        )

        // Item 0 is the percent discount and item 1 the fixed discount; loadBuySell selects by
        // these indices. Switching clears both fields so only one kind of discount stays active.
        offSelector.addItem("   " + getString(R.string.percent_item) + "   ") {
            edtOffPercent.visibility = View.VISIBLE
            edtOff.visibility = View.GONE
            edtOff.setText("")
            edtOffPercent.setText("")
            calculateTotal()
        }
        offSelector.addItem("   " + getString(R.string.price_item) + "   ") {
            edtOff.visibility = View.VISIBLE
            edtOffPercent.visibility = View.GONE
            edtOff.setText("")
            edtOffPercent.setText("")
            calculateTotal()
        }

        (offSelector.layoutParams as LinearLayout.LayoutParams).width = 0
        (edtOff.layoutParams as LinearLayout.LayoutParams).width = 0
        (edtOffPercent.layoutParams as LinearLayout.LayoutParams).width = 0
        (offSelector.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (edtOff.layoutParams as LinearLayout.LayoutParams).weight = 1f
        (edtOffPercent.layoutParams as LinearLayout.LayoutParams).weight = 1f

        if (!isLocked) {
            offSelector.setSelectionLast(false)
        }

        // The box is titled payment for buys and receipt for sells, and it holds the typed amount,
        // the extra payment list and the cheque list.
        val ll1 = TitledBox(
            self,
            lytAll,
            title = getString(if (isEditMods) R.string.payment else R.string.receipt)
        )

        edtPayRecive = MyEditText(
            self,
            ll1.lytBody,
            inputtype = MyEditText.decimalType
        )
        // loadPayRecives runs first so that pay includes the newly typed amount before
        // calculateTotal uses it.
        edtPayRecive.addWorkWatcher {
            loadPayRecives()
            calculateTotal()
        }
        // Fills the field with the amount still open. Example: amount 1000, another payment of 300
        // and 200 typed gives pay 500; remain is 1000 - 500 - 0 + 200 = 700, so the field becomes
        // 700. The field's own value is added back because pay already contains it.
        btnCheckOut = edtPayRecive.addButton(getString(R.string.pay), R.string.icon_check) {
            calculateTotal()
            val remain = AppUtils.sumPrecise(amount, -pay, -cheque_total, edtPayRecive.double)
            if (remain > 0.0) {
                edtPayRecive.setText(remain)
            }
        }
        updateCheckOutVisibility()

        if (isEditMods) {
            edtPayRecive.setHintDesc(getString(R.string.invoice_amount_receive))
        } else {
            edtPayRecive.setHintDesc(getString(R.string.invoice_amount_paid))
        }

        payFlexView = MyFlexView(self)
        payFlexView.setClearBtnVisibility(false)
        ll1.lytBody.addView(payFlexView)
        // Opens the payment editor as a draft tied to this invoice id; the new draft shows up when
        // onResume rereads the list.
        payFlexView.addButton(
            getString(if (isEditMods) R.string.income else R.string.expense),
            R.string.icon_add
        ) {
            // The larger of the two ids must be positive, so at least one party has to be chosen
            // before a payment or cheque can be added.
            if (max(buyer_id, seller_id) <= 0L) {
                AppUtils.showMessage(this, R.string.error_buyer_seller)
                return@addButton
            }
            val intent = Intent(this, ActivityAddOrEditPayRecive::class.java)
            intent.putExtra("payer_id", buyer_id)
            intent.putExtra("receiver_id", seller_id)
            intent.putExtra("buy_sell_id", buy_sell_id)
            intent.putExtra(Constants.IS_DRAFT, true)
            startActivity(intent)
        }

        chequeFlexView = MyFlexView(self)
        chequeFlexView.setHintAndDescText(
            getString(if (isEditMods) R.string.dryafts_receive else R.string.dryafts_paid)
        )
        chequeFlexView.setClearBtnVisibility(false)
        chequeFlexView.addButton(getString(R.string.dryaft), R.string.icon_cheque) {
            if (max(buyer_id, seller_id) <= 0L) {
                AppUtils.showMessage(this, R.string.error_buyer_seller)
                return@addButton
            }
            val intent = Intent(this, ActivityAddOrEditCheque::class.java)
            intent.putExtra("payer_id", buyer_id)
            intent.putExtra("receiver_id", seller_id)
            intent.putExtra("buy_sell_id", buy_sell_id)
            intent.putExtra(Constants.IS_DRAFT, true)
            // Request code 50 gets no handling in onActivityResult; the new draft cheque appears
            // because onResume calls loadCheques.
            startActivityForResult(intent, 50)
        }
        ll1.lytBody.addView(chequeFlexView)

        edtDateTime = MyDateView(
            self,
            lytAll,
            title = getString(if (isEditMods) R.string.payroll_date else R.string.dateCheckOut),
            text = AppUtils.getPersianDate(),
            displayMode = MyDateView.modeDate
        )
        // Registered fields are written to buy_sell by both save paths through the fields list,
        // each value under the column name given here.
        addField(edtDateTime, BuySellRepository.dateTimeColumn)
        edtInvoiceNumber = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.invoices_number),
            inputtype = MyEditText.integerType,
            maxLenght = 12
        )
        addField(edtInvoiceNumber, "invoice_number")

        // Buys keep the field but hide it, and the save paths still write its value.
        if (isEditMods)
            edtInvoiceNumber.visibility = View.GONE

        edtInfo = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.invoice_note),
            lines = 10,
            maxLenght = 1000
        )
        addField(edtInfo, BuySellRepository.infoColumn)

        // The tax box exists in both modes but is hidden for buys. For sells, toggling it reloads
        // the rows so row prices can reflect tax.
        chkHaveTax = FormViews.createCheckBox(self, lytAll, getString(R.string.add_submit_to_warehouse_invoice))
        if (!isEditMods) {
            chkHaveTax.setOnCheckedChangeListener { _, _ ->
                listMaker.reloadRows()
            }
        } else {
            chkHaveTax.visibility = View.GONE
        }
        chkGoToInvoice = FormViews.createCheckBox(self, lytAll, getString(R.string.goHome_after_confirm))

        btnSave = MyBtn(
            this, lytAll,
            text = getString(R.string.SaveChanges),
            onClick = {
                if (isEditMods)
                    onConfirmed()
                else {
                    // For sells, when the checkServerBeforSaveList preference is on, the sync
                    // controller runs first and onConfirmed runs from its completion callback.
                    if (SupermarketApp.prefs.getBoolean("checkServerBeforSaveList", false)) {
                        SupermarketApp.syncController.start(this@ActivityAddOrEditBuySell, false) { _ ->
                            onConfirmed()
                        }
                    } else
                        onConfirmed()
                }
            }
        )
    }

    /*فقط این جا محاسبات را انجام میدهیم و بعد از محسابات پرداخت زیر را بر روی تایتل نمایش می دهیم*/
    fun calculateTotal() {
        // Example row: fee 1000, off_percent 10 gives off 100 and onePrice 900; with tax 9 and the
        // box checked withTax is 981; count 2 adds 1962 to amount and 200 to beforPay.
        amount = 0.0
        beforPay = 0.0
        for (struct in listMaker.listMaker) {
            if (!struct.is_remove) {
                val fee = struct.fee
                var off = struct.off
                // A positive row percent replaces the stored absolute row discount here.
                if (struct.off_percent > 0.0) {
                    off = struct.fee * struct.off_percent / 100
                }

                //قیمت کالا منهای تخفیف
                val onePrice = AppUtils.sumPrecise(fee, -off)
                //قیمت کالا به علاوه مالیات اگر مالیات داشته باشد
                val withTax = AppUtils.sumPrecise(
                    onePrice,
                    if (this::chkHaveTax.isInitialized && chkHaveTax.isChecked && struct.tax > 0.0)
                        struct.tax * onePrice / 100 else 0.0
                )
                // Row totals use withTax times count, so the count applies after discount and tax.
                amount = AppUtils.sumPrecise(amount, withTax * struct.count)
                beforPay = AppUtils.sumPrecise(beforPay, off * struct.count)
            }
        }

        // The invoice discount is taken from the percent field when that is positive, else from
        // the fixed field. Example: amount 1962 with 5 percent takes off 98.1 and leaves 1863.9.
        val priceOffInput = edtOff.double
        val priceOff =
            if (edtOffPercent.double > 0.0) amount * edtOffPercent.double / 100 else priceOffInput
        amount = AppUtils.sumPrecise(amount, -priceOff)
        // Positive or zero remain shows what is still owed; a negative value shows the excess as a
        // creditor amount.
        val pay_remain = AppUtils.sumPrecise(amount, -pay, -cheque_total)
        // The title is set on the UI thread because validateAndSave and onConfirmed may call this
        // after threaded work.
        runOnUiThread {
            if (pay_remain >= 0.0) {
                if (isEditMods) {
                    txtTitleBottom.text = getString(R.string.remain_to_pay) + " : " +
                            PriceFormatter.format2(pay_remain) + " " + currency
                } else {
                    txtTitleBottom.text = getString(R.string.remain_to_receive) + " : " +
                            PriceFormatter.format2(pay_remain) + " " + currency
                }
            } else {
                txtTitleBottom.text = Html.fromHtml(
                    getString(R.string.creditor_amount) + " " +
                            PriceFormatter.formatSigned(abs(pay_remain)) + " " + currency
                )
            }
        }
        updateCheckOutVisibility()
    }

    fun loadDraft() {
        // Reads the row JSON that onPause stored for an unsaved new invoice.
        val draft = SettingTable.getStringSetting("lastBuySellDraft", "")
        // A stored value of length 0 or 1 counts as no draft, so no dialog is shown.
        if (draft.length > 1) {
            AppDialogs.showDialog(
                self,
                getString(R.string.attention),
                getString(R.string.load_draft_question),
                getString(R.string.load_draft),
                getString(R.string.cancel),
                onCancel = {
                    SettingTable.putStringSetting("lastBuySellDraft", "")
                },
                onOk = {
                    val listType = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
                    listMaker.listMaker = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(draft, listType)
                    var haveTax = false
                    for (struct in listMaker.listMaker) {
                        // The tax box is checked if any draft row has a positive tax, because the
                        // draft keeps rows only and not the box state.
                        if (struct.tax > 0.0) haveTax = true
                    }
                    if (!isEditMods) {
                        // Only sells set the box, since buys hide it.
                        chkHaveTax.setCheckedImmediately(haveTax)
                    }
                    listMaker.reloadRows()
                    SettingTable.putStringSetting("lastBuySellDraft", "")
                }
            )
        }
    }

    /**
     * Buy mode is the same flag as isEditMods.
     */
    fun isBuy() = isEditMods

    fun getBuyerId() = buyer_id

    /**
     * Replaces the row list with the rows stored for the order.
     */
    fun loadOrders() {
        val cache = OrderTable.getContent(order_id)
        val listType = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
        listMaker.listMaker = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(cache, listType)
        listMaker.listMaker.forEach {
            // Rows saved without a name take it from the SKU when sku_id is set, else from the
            // product.
            if (it.name.length == 0 && it.sku_id > 0L)
                it.name = SkuRepo.getName(it.sku_id)
            else if (it.name.length == 0 && it.product_id > 0L)
                it.name = ProductDao.getProductName(it.product_id)
        }
        listMaker.reloadRows()
        edtBuyer.applyText(PersonDao.getName(buyer_id))
    }

    /**
     * Replaces the rows with the pre-invoice content and takes the buyer from the pre-invoice,
     * overriding the buyer extra.
     */
    fun loadPreInvoice() {
        val json = PreInvoiceDao.getContent(pre_invoice_id)
        val listType = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
        listMaker.listMaker = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(json, listType)
        listMaker.reloadRows()
        buyer_id = PreInvoiceDao.getPersonId(pre_invoice_id)
        edtBuyer.applyText(PersonDao.getName(buyer_id))
    }

    fun loadBuySell() {
        //---------------------load buy sell
        val cur = SupermarketApp.database.rawQuery("SELECT * FROM buy_sell where buy_sell_id = '$buy_sell_id' ;", null)
        // Header fields and parties come from the first matching buy_sell row; if no row matches,
        // the parties keep their extras.
        if (cur.moveToFirst()) {
            buyer_id = Extensions.getCursorLong(cur, "buyer_id")
            seller_id = Extensions.getCursorLong(cur, "seller_id")

            edtBuyer.applyText(PersonDao.getName(buyer_id))
            edtSeller.applyText(PersonDao.getName(seller_id))

            edtOff.setText(Extensions.getCursorDouble(cur, "off"))
            edtOffPercent.setText(Extensions.getCursorDouble(cur, "off_percent"))
            edtInfo.setText(Extensions.getCursorString(cur, BuySellRepository.infoColumn))
            edtDateTime.setText(Extensions.getCursorString(cur, BuySellRepository.dateTimeColumn))
            // The fund column name comes from BuySellRepository.fundColumn.
            selectedFundId = Extensions.getCursorLong(cur, BuySellRepository.fundColumn())
            if (!isEditMods) {
                chkHaveTax.setCheckedImmediately(Extensions.getCursorInt(cur, "have_tax") == 1)
            }
            if (Extensions.getCursorLong(cur, "invoice_number") > 0L)
                edtInvoiceNumber.setText("" + Extensions.getCursorLong(cur, "invoice_number"))

            // The percent item is chosen when the stored percent is positive, otherwise the fixed
            // item.
            if (Extensions.getCursorDouble(cur, "off_percent") > 0.0) {
                offSelector.selectItemAt(0)
            } else {
                offSelector.selectItemAt(1)
            }
        }
        // A positive stored fixed discount then selects the fixed item and refills its field,
        // winning over a stored percent.
        if (Extensions.getCursorDouble(cur, "off") > 0.0) {
            offSelector.selectItemAt(1)
            edtOff.setText(Extensions.getCursorDouble(cur, "off"))
        } else if (Extensions.getCursorDouble(cur, "off_percent") > 0.0) {
            offSelector.selectItemAt(0)
            edtOffPercent.setText(Extensions.getCursorDouble(cur, "off_percent"))
        }
        cur.close()
        //-------------------- فاکتور در دست رسی آن دسته از اجناسی که حذف شده اند جزو فاکتور محاسبه نگردند

        val cursor1 = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out WHERE buy_sell_id = " + buy_sell_id + " AND " + InOutTable.removeColumn + " = 0",
            null
        )
        // Builds one ListStruct per non-removed in_out row of this invoice.
        while (cursor1.moveToNext()) {
            ListStruct().let {
                it.name = Extensions.getCursorString(cursor1, "name")
                it.invoice_row_id = Extensions.getCursorInt(cursor1, "invoice_row_id")
                it.inout_id = Extensions.getCursorLong(cursor1, "in_out_id")
                it.store_id = Extensions.getCursorLong(cursor1, "store_id")
                it.product_id = Extensions.getCursorLong(cursor1, "product_id")
                it.sku_id = Extensions.getCursorLong(cursor1, "sku_id")
                it.service_id = Extensions.getCursorLong(cursor1, "service_id")
                it.invoice_cost_id = Extensions.getCursorLong(cursor1, "invoice_cost_id")
                it.fee = Extensions.getCursorDouble(cursor1, "fee")
                it.off = Extensions.getCursorDouble(cursor1, "off")
                it.invoice_info = Extensions.getCursorString(cursor1, "invoice_info")
                it.off_percent = Extensions.getCursorDouble(cursor1, "off_percent")
                it.service_fix_price = Extensions.getCursorDouble(cursor1, "service_fix_price")
                it.isSub = Extensions.getCursorInt(cursor1, "is_sub") == 1
                // Marks the row as having a sub product when ProductDao.getZarib returns a nonzero
                // value for its product.
                it.haveSubProduct = ProductDao.getZarib(it.product_id) != 0.0
                // Buys read the row quantity from the input column and sells from the output
                // column, matching how insertInOut writes them.
                if (isEditMods) {
                    it.count = Extensions.getCursorDouble(cursor1, "input")
                } else {
                    it.count = Extensions.getCursorDouble(cursor1, "output")
                }
                // Names and units are rebuilt from the product, service or invoice cost record;
                // rows that are none of these keep the stored unit.
                if (it.product_id > 0L) {
                    it.name = LedgerQueries.loadProduct(it.product_id).name
                    it.unit = ProductDao.getUnit(it.product_id)
                    it.sub_unit = ProductDao.getUnitSub(it.product_id)
                    //------------------------------------------------
                    it.isSub =
                        Extensions.getCursorInt(cursor1, "is_sub") == 1 //--- برای محاسبات قیمت ها مورد استفاده قرار خواهد گرفت
                    it.tax =
                        ProductDao.getTax(it.product_id)//مشخص می کند آیا بر روی محصول مالیات تعلق می گیرد یا خیر -- این مقدار از جدول product برداشته شده است
                    it.is_edited = true

                    // Picks the sub or main price column for the current mode, so later price
                    // lookups match how the row was sold or bought.
                    if (it.isSub) it.selectedPriceColumName =
                        if (isEditMods) "buy_price_sub" else "sell_price_sub"
                    else it.selectedPriceColumName = if (isEditMods) "buy_price" else "sell_price"

                    // SKU rows show the product name followed by the SKU name.
                    if (it.sku_id > 0L) {
                        val sku = LedgerQueries.loadSku(it.sku_id)
                        it.name = it.name + " " + sku.name
                    }
                } else if (it.service_id > 0L) {
                    val p = LedgerQueries.loadService(it.service_id)
                    it.name = p.name
                    it.unit = p.unit
                    //------------------------------------------------
                    it.tax = ServiceRepo.getTax(it.service_id)
                    it.is_edited = true
                } else if (it.invoice_cost_id > 0L) {
                    val p = LedgerQueries.loadObneTec(it.invoice_cost_id)
                    it.name = p.name
                    it.unit = p.unit
                } else {
                    it.unit = Extensions.getCursorString(cursor1, "unit")
                }

                // Rows are appended to whatever listMaker already held and sorted by row number
                // further down.
                listMaker.listMaker.add(it)
            }
        }
        cursor1.close()

        //------------------  load Pay
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM pay_recive where buy_sell_id = '$buy_sell_id' and remove = 0;",
            null
        )
        // The typed amount field is bound to a payment only when the invoice has exactly one
        // non-removed pay_recive row; with more, all of them appear in the payment list instead.
        if (cursor.count == 1 && cursor.moveToFirst()) {
            pay_recive_id = Extensions.getCursorLong(cursor, "pay_recive_id")
            edtPayRecive.setText(Extensions.getCursorDouble(cursor, "amount"))
        }
        cursor.close()

        // Restores the saved row order, which insertInOut and validateAndSave store as position
        // plus one.
        listMaker.listMaker.sortWith { o, o1 -> Integer.compare(o.invoice_row_id, o1.invoice_row_id) }
        listMaker.reloadRows()
        //--------- load image
        ImageLoader().loadImage(this, "buy_sell_$buy_sell_id", img, selectedFundId)
    }

    /**
     * Rebuilds the cheque list and cheque_total from the database each time it runs, so it can be
     * called repeatedly.
     */
    fun loadCheques() {
        chequeFlexView.reset()
        cheque_total = 0.0
        val id = buy_sell_id
        // With no invoice id the list stays empty and cheque_total stays 0.
        if (id == 0L) return
        val query = "SELECT * FROM cheque WHERE buy_sell_id = " + id + " AND " + ChequeRepository.removeColumn + " = 0"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            val chequeId = Extensions.getCursorLong(cursor, "cheque_id")
            val is_passed = Extensions.getCursorInt(cursor, "is_passed")
            val chequeAmount = Extensions.getCursorDouble(cursor, "amount")
            // Cheques whose is_passed value is 3 are listed but not counted in cheque_total.
            if (is_passed != 3)
                cheque_total = AppUtils.sumPrecise(cheque_total, chequeAmount)
            val itemView = FormViews.createPayItem(this, PriceFormatter.format2(chequeAmount) + " " + currency)
            chequeFlexView.addItem(itemView)
            // Draft cheques get a delete button that removes the record and reloads the list;
            // saved cheques show their status label and open the cheque screen on click.
            if (Extensions.getCursorString(cursor, "is_draft") == "1") {
                itemView.findViewById<View>(R.id.cheque_btn).setOnClickListener {
                    AppDialogs.showDialog(
                        self,
                        getString(R.string.attention),
                        getString(R.string.do_you_want_to_delete),
                        onOk = {
                            TableSchema.deleteRecord("cheque", chequeId)
                            chequeFlexView.removeItem(itemView)
                            loadCheques()
                        }
                    )
                }
                continue
            }
            (itemView.findViewById<View>(R.id.cheque_btn) as TextView).text =
                ChequeRepository.getStatusLabel(is_passed)
            itemView.setOnClickListener {
                ChequeRepository.openCheque(self, chequeId)
            }
        }
        cursor.close()
        // Totals are recomputed after cheque_total changes, so the title and the checkout button
        // reflect the cheques.
        calculateTotal()
        if (cheque_total > 0.0) {
            chequeFlexView.setSummary(getString(R.string.cheques_total) + " " + PriceFormatter.format2(cheque_total) + " " + currency)
        } else {
            chequeFlexView.hideError()
        }
    }

    /**
     * Rebuilds pay as the typed amount plus every other non-removed payment row of the invoice.
     */
    fun loadPayRecives() {
        payFlexView.reset()
        // The typed amount is counted first; an early return on id 0 leaves pay at this value and
        // skips the recalculation.
        pay = edtPayRecive.double
        val id = buy_sell_id
        if (id == 0L) return
        val query = "SELECT * FROM pay_recive WHERE buy_sell_id = " + id + " AND " + PayReceiveTable.removeColumn + " = 0"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            val isDraft = Extensions.getCursorString(cursor, "is_draft") == "1"
            val payReciveId = Extensions.getCursorLong(cursor, "pay_recive_id")
            // The row bound to edtPayRecive is skipped, so its amount is not counted twice.
            // Example: bound row 500, field 500, another row 200 gives pay 700.
            if (pay_recive_id != payReciveId) {
                val rowAmount = Extensions.getCursorDouble(cursor, "amount")
                pay += rowAmount
                val itemView = FormViews.createPayItem(this, PriceFormatter.format2(rowAmount) + " " + currency)
                payFlexView.addItem(itemView)
                // Draft payments can be deleted here; saved ones hide the button and open in the
                // viewer.
                if (isDraft) {
                    itemView.findViewById<View>(R.id.cheque_btn).setOnClickListener {
                        AppDialogs.showDialog(
                            self,
                            getString(R.string.attention),
                            getString(R.string.do_you_want_to_delete),
                            onOk = {
                                TableSchema.deleteRecord("pay_recive", payReciveId)
                                payFlexView.removeItem(itemView)
                                loadPayRecives()
                            }
                        )
                    }
                    continue
                }
                itemView.findViewById<View>(R.id.cheque_btn).visibility = View.GONE
                itemView.setOnClickListener {
                    PayReceiveTable.openViewer(self, payReciveId)
                }
            }
        }
        cursor.close()
        // calculateTotal runs after pay is rebuilt so the remaining amount uses the new sum.
        calculateTotal()
        if (pay > 0.0) {
            if (isEditMods) {
                payFlexView.setSummary(getString(R.string.paid_total) + " " + PriceFormatter.format2(pay) + " " + currency)
            } else {
                payFlexView.setSummary(getString(R.string.received_total) + " " + PriceFormatter.format2(pay) + " " + currency)
            }
        } else {
            payFlexView.hideError()
        }
    }

    /**
     * Writes one in_out row for an invoice line; removed lines write nothing.
     */
    fun insertInOut(struct: ListStruct) {
        if (struct.is_remove) return
        // invoice_row_id is the row's position plus one, and person_id is the larger of the two
        // party ids.
        val values = arrayListOf(
            ColumnValue("name", struct.name),
            ColumnValue("invoice_row_id", "" + (listMaker.listMaker.indexOf(struct) + 1)),
            ColumnValue("product_id", "" + struct.product_id),
            ColumnValue("sku_id", "" + struct.sku_id),
            ColumnValue("service_id", "" + struct.service_id),
            ColumnValue("invoice_cost_id", "" + struct.invoice_cost_id),
            ColumnValue("service_fix_price", "" + struct.service_fix_price),
            ColumnValue("store_id", "" + struct.store_id),
            ColumnValue("person_id", "" + max(buyer_id, seller_id)),
            ColumnValue("is_sub", if (struct.isSub) "1" else "0"),
            ColumnValue("buy_sell_id", "" + buy_sell_id),
            ColumnValue("fee", "" + struct.fee),
            ColumnValue("price", "" + finalPrice(struct)),
            ColumnValue("off", "" + struct.off),
            ColumnValue("off_percent", "" + struct.off_percent),
            ColumnValue("unit", "" + struct.unit),
            ColumnValue("invoice_info", "" + struct.invoice_info),
            ColumnValue(InOutTable.dateTimeColumn, edtDateTime.getString()),
            ColumnValue("expiry_date", struct.expire_date),
            ColumnValue("expiry_date_type", "" + struct.expire_date_type)
        )
        // Buys store the quantity as input and sells as output; the other column is 0.
        if (isEditMods) {
            values.add(ColumnValue("input", "" + struct.count))
            values.add(ColumnValue("output", "0"))
        } else {
            values.add(ColumnValue("input", "0"))
            values.add(ColumnValue("output", "" + struct.count))
            // Tax is written only for sells, and as 0 when the tax box is unchecked.
            values.add(ColumnValue("tax", "" + (if (!chkHaveTax.isChecked) "0" else struct.tax)))
        }
        // Marks the product and its inventory for update after the insert, and this happens for
        // every row, including those with product_id 0.
        TableOps.insertRow("in_out", values, true)
        TableSchema.setMustUpdateFlag("product", struct.product_id)
        TableSchema.setMustUpdateFlag("inventory", struct.product_id)
    }

    /**
     * Closes this screen after opening the invoice view for the same id.
     */
    fun openInvoice() {
        startActivity(Intent(this, ActivityInvoiceA4::class.java).putExtra("buy_sell_id", buy_sell_id))
        finish()
    }

    /**
     *   برای کد های زیر فقط داشتن یک دریافت و پرداخت برای هر فاکتور در نظر گرفته شده است
     */
    fun validateAndSave() {
        // Saves changes to an existing invoice. A sell number that is present must parse to a
        // nonzero value and must not belong to another invoice.
        if (!isEditMods && edtInvoiceNumber.string.length > 0) {
            if (edtInvoiceNumber.long == 0L) {
                AppUtils.showMessage(this, R.string.error_invoice_number)
                edtInvoiceNumber.showErrorRes(R.string.custom_key2)
                return
            }
            // This invoice's own id is passed so that keeping its current number is not reported
            // as a duplicate.
            if (BuySellRepository.invoiceNumberExists(edtInvoiceNumber.long, buy_sell_id)) {
                AppDialogs.showDialog(
                    self,
                    getString(R.string.attention),
                    getString(R.string.exist_invoice_number),
                    btnCancel = ""
                )
                edtInvoiceNumber.showErrorRes(R.string.invoice_number_duplicate)
                return
            }
        }
        // Payments are reloaded on the UI thread before the totals used by the checks below are
        // computed.
        runOnUiThread {
            loadPayRecives()
        }
        calculateTotal()
        val pay_remain = AppUtils.sumPrecise(amount, -pay, -cheque_total)

        // Overpayment asks for confirmation once; accepting reruns onConfirmed, which routes back
        // here with the check turned off.
        if (confirmMods && pay_remain < 0.0) {
            showOverpayDialog()
            return
        }

        // A fixed discount that drives the total below zero is refused.
        if (edtOff.double > 0.0 && amount < 0.0) {
            AppDialogs.showDialog(
                self,
                getString(R.string.attention),
                getString(R.string.reduce_a_drop_in_price)
            )
            edtOff.showErrorRes(R.string.custom_key2)
            return
        }

        // When a bound payment exists, a zero amount deletes it, otherwise the amount and its
        // linked withdrawal or deposit are updated.
        if (pay_recive_id > 0L) {
            if (edtPayRecive.double == 0.0) {
                PayReceiveTable.deleteTransaction(pay_recive_id, true)
            } else {
                val colonsValues = ArrayList<ColumnValue>()
                colonsValues.add(ColumnValue("amount", "" + edtPayRecive.double))
                TableOps.updateRowsWhere(
                    "pay_recive",
                    colonsValues,
                    ColumnValue("pay_recive_id", "" + pay_recive_id), true
                )

                // Buys move money out through a withdrawal record and sells bring money in through
                // a deposit record; only a changed price triggers the update and fund balance
                // refresh.
                if (isEditMods) {
                    //اصلاح ملغی زده شود
                    val wId = WithdrawalTable.findIdByPayReciveId(pay_recive_id)
                    if (WithdrawalTable.getPrice(wId) != edtPayRecive.double) { //اگر قیمت ملغی با عدد دهیافتی برابر نباشد باید تغییر کند
                        val valW = ArrayList<ColumnValue>()
                        valW.add(ColumnValue("price", "" + edtPayRecive.double))
                        TableOps.updateRowsWhere(
                            "withdrawal",
                            valW,
                            ColumnValue("withdrawal_id", "" + wId), true
                        )
                        //آثار این مبلغ از حساب بانکی باید کسر گردد
                        FundAccFieldNames.updateBalance(WithdrawalTable.getFundAccId(wId))
                    }
                } else {
                    // The deposit tied to the payment is found by the payment id, and its fund
                    // balance is recalculated after the price change.
                    val depId = DepositRepository.findByPayRecive(pay_recive_id)
                    if (DepositRepository.getPrice(depId) != edtPayRecive.double) {
                        val valW = ArrayList<ColumnValue>()
                        valW.add(ColumnValue("price", "" + edtPayRecive.double))
                        TableOps.updateRowsWhere(
                            "deposit",
                            valW,
                            ColumnValue("deposit_id", "" + depId), true
                        )
                        FundAccFieldNames.updateBalance(DepositRepository.getFundAccId(depId))
                    }
                }
            }
        } else if (edtPayRecive.double > 0.0) {
            //insert to paid and recived
            val newPayReciveId = TableOps.generateId("pay_recive")
            //insert to pay_recive
            val pay_reciveValues = ArrayList<ColumnValue>()
            // A new payment gets an explicit generated id so the withdrawal or deposit created
            // next can reference it.
            pay_reciveValues.add(ColumnValue("pay_recive_id", "" + newPayReciveId))
            pay_reciveValues.add(ColumnValue("buy_sell_id", "" + buy_sell_id))
            pay_reciveValues.add(ColumnValue("payer_id", "" + buyer_id))
            pay_reciveValues.add(ColumnValue("receiver_id", "" + seller_id))
            pay_reciveValues.add(ColumnValue("amount", "" + edtPayRecive.double))
            pay_reciveValues.add(ColumnValue("fund_acc_id", "" + FundAccFieldNames.getDefaultFundId()))
            pay_reciveValues.add(ColumnValue(PayReceiveTable.dateTimeColumn, "" + edtDateTime.getString()))
            // The payment starts as a draft and is finalized by the finalizeDrafts call further
            // down.
            pay_reciveValues.add(ColumnValue("is_draft", "1"))
            TableOps.insertRow("pay_recive", pay_reciveValues, false)

            // The new withdrawal or deposit uses the default fund, and that fund's balance is
            // refreshed right after.
            if (isEditMods) {
                //ملغی زده شود
                TableOps.insertRow(
                    "withdrawal",
                    arrayListOf(
                        ColumnValue("price", "" + edtPayRecive.double),
                        ColumnValue("pay_recive_id", "" + newPayReciveId),
                        ColumnValue("fund_acc_id", "" + FundAccFieldNames.getDefaultFundId()),
                        ColumnValue(WithdrawalTable.dateTimeColumn, "" + edtDateTime.getString()),
                        ColumnValue("person_id", "" + max(buyer_id, seller_id))
                    ), true
                )
                FundAccFieldNames.updateBalance(FundAccFieldNames.getDefaultFundId())
            } else {
                //واریزی زده شود
                TableOps.insertRow(
                    "deposit",
                    arrayListOf(
                        ColumnValue("price", "" + edtPayRecive.double),
                        ColumnValue("pay_recive_id", "" + newPayReciveId),
                        ColumnValue("fund_acc_id", "" + FundAccFieldNames.getDefaultFundId()),
                        ColumnValue(DepositRepository.dateTimeColumn, "" + edtDateTime.getString()),
                        ColumnValue("person_id", "" + max(buyer_id, seller_id))
                    ), true
                )
                FundAccFieldNames.updateBalance(FundAccFieldNames.getDefaultFundId())
            }
        }

        // The picked image is stored under a file name built from the invoice id, the same name
        // the image loader reads.
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "buy_sell_" + buy_sell_id + ".jpg")
        }

        //--------------- اگر تاریخ فاکتور تغییر یافته باشد ردیف های فاکتور باید با تاریخ جدید اصلاح شوند
        if (BuySellRepository.getStringValue("buy_sell", BuySellRepository.dateTimeColumn, buy_sell_id) != edtDateTime.getString()) {
            // If the stored date differs from the form, every live row is marked edited so the
            // loop below rewrites it with the new date.
            for (s in listMaker.listMaker) {
                if (!s.is_remove)
                    s.is_edited = true
            }
        }

        // The header row keeps the party name, the computed amount and pay, and both discount
        // fields; the tax flag is added for sells only.
        val contentValuesBS = ArrayList<ColumnValue>()
        contentValuesBS.add(ColumnValue("name", "" + PersonDao.getName(max(buyer_id, seller_id))))
        contentValuesBS.add(ColumnValue("amount", "" + amount))
        contentValuesBS.add(ColumnValue("pay", "" + pay))
        contentValuesBS.add(ColumnValue("off", "" + edtOff.double))
        contentValuesBS.add(ColumnValue("off_percent", "" + edtOffPercent.double))
        if (!isEditMods)
            contentValuesBS.add(ColumnValue("have_tax", if (chkHaveTax.isChecked) "1" else "0"))

        // Each registered field is written under its column name, using the value converted by
        // AppUtils.toDbString.
        for (fl in fields.associate { it.columeName to AppUtils.getEditValue(it.edt) }) contentValuesBS.add(ColumnValue("" + fl.key, AppUtils.toDbString(fl.value)))
        TableOps.updateRowsWhere("buy_sell", contentValuesBS, ColumnValue("buy_sell_id", "" + buy_sell_id), true)

        // Drafts are finalized before the rows are written, using the current parties and date.
        finalizeDrafts()

        for (struct in listMaker.listMaker) {
            // A row whose stored number no longer matches its position is rewritten so the saved
            // order follows the list.
            if (struct.invoice_row_id != listMaker.listMaker.indexOf(struct) + 1)
                struct.is_edited = true
            // Removed rows are marked removed by their in_out id rather than deleted.
            if (struct.is_remove) {
                InOutTable.setRemove(struct.inout_id, true)
                continue
            }
            if (struct.is_edited) {
                // Edited rows that were never saved have no in_out id and are inserted instead of
                // updated.
                if (struct.inout_id == 0L) {
                    insertInOut(struct)
                    continue
                }
                val contentValues = ArrayList<ColumnValue>()
                contentValues.add(ColumnValue("name", struct.name))
                contentValues.add(ColumnValue("store_id", "" + struct.store_id))
                contentValues.add(ColumnValue("invoice_row_id", "" + (listMaker.listMaker.indexOf(struct) + 1)))
                contentValues.add(ColumnValue("price", "" + finalPrice(struct)))
                contentValues.add(ColumnValue("fee", "" + struct.fee))
                contentValues.add(ColumnValue("off", "" + struct.off))
                contentValues.add(ColumnValue("is_sub", if (struct.isSub) "1" else "0"))
                contentValues.add(ColumnValue("off_percent", "" + struct.off_percent))
                contentValues.add(ColumnValue(InOutTable.dateTimeColumn, edtDateTime.getString()))
                contentValues.add(ColumnValue("invoice_info", struct.invoice_info))
                // Tax is stored only when the box is checked; for buys the box is hidden and its
                // state comes from createView.
                contentValues.add(ColumnValue("tax", if (chkHaveTax.isChecked) "" + struct.tax else "0"))
                contentValues.add(ColumnValue("service_fix_price", "" + struct.service_fix_price))
                contentValues.add(ColumnValue("unit", "" + struct.unit))
                contentValues.add(ColumnValue("expiry_date", struct.expire_date))
                contentValues.add(ColumnValue("expiry_date_type", "" + struct.expire_date_type))

                if (isEditMods) {
                    contentValues.add(ColumnValue("input", "" + struct.count))
                    contentValues.add(ColumnValue("output", "0"))
                } else {
                    contentValues.add(ColumnValue("input", "0"))
                    contentValues.add(ColumnValue("output", "" + struct.count))
                }
                TableOps.updateRowsWhere(
                    "in_out",
                    contentValues,
                    ColumnValue("in_out_id", "" + struct.inout_id), true
                )
                if (struct.product_id > 0L)
                    TableSchema.setMustUpdateFlag("product", struct.product_id)
            }
        }
        // Both parties and the invoice are marked for update, and applyUpdates then processes the
        // marks.
        TableSchema.setMustUpdateFlag("person", buyer_id)
        TableSchema.setMustUpdateFlag("person", seller_id)
        TableSchema.setMustUpdateFlag("buy_sell", buy_sell_id)
        TableSchema.applyUpdates()

        AppUtils.showMessage(this, R.string.operationDone)

        // With the checkbox on, the invoice view opens before this screen closes.
        if (chkGoToInvoice.isChecked)
            openInvoice()

        // Marking the intent as saved makes onPause clear the stored draft instead of writing it.
        intent.putExtra("isSaved", true)

        finish()
        TableSchema.applyUpdates()
    }

    /**
     * Entry point of the save button. Both discount kinds at once, or a percent above 100, stop
     * the save before anything is written.
     */
    override fun onConfirmed() {
        if (edtOffPercent.double > 0.0 && edtOff.double > 0.0) {
            AppDialogs.showDialog(
                this,
                getString(R.string.attention),
                getString(R.string.duplicateOffInAutoImport)
            )
            return
        }
        if (edtOffPercent.double > 100.0) {
            AppDialogs.showDialog(
                this,
                getString(R.string.attention),
                getString(R.string.offException)
            )
            return
        }

        // Saved invoices go to validateAndSave; the rest of this method handles new ones.
        if (isLocked) {
            //عملیات ویرایش
            validateAndSave()
            return
        }

        // Covers the case where the id reservation in onCreate produced no id.
        if (buy_sell_id == 0L && !isLocked) buy_sell_id = TableOps.generateId("buy_sell")

        // At least one party id has to be positive.
        if (buyer_id <= 0L && seller_id <= 0L) {
            AppUtils.showMessage(this, R.string.error_buyer_seller)
            return
        }

        // An invoice with no rows is not saved; this counts removed rows too.
        if (listMaker.listMaker.isEmpty()) {
            AppUtils.showMessage(this, R.string.order_notToAchive_sells)
            return
        }

        // On a shortage checkStock shows its dialog and returns false; the save continues only
        // through the dialog's final-save choice.
        if (!checkStock()) return

        // Payments are reloaded so pay includes the typed amount and any draft rows before the
        // checks below.
        runOnUiThread {
            loadPayRecives()
        }

        calculateTotal()
        val pay_remain = AppUtils.sumPrecise(amount, -pay, -cheque_total)

        // Same overpay gate as in validateAndSave; the dialog's continue button reruns this method
        // with the check turned off.
        if (confirmMods && pay_remain < 0.0) {
            showOverpayDialog()
            return
        }

        if (edtOff.double > 0.0 && amount < 0.0) {
            AppDialogs.showDialog(
                self,
                getString(R.string.attention),
                getString(R.string.reduce_a_drop_in_price)
            )
            edtOff.showErrorRes(R.string.custom_key2)
            return
        }

        // For new sells a typed 0 is accepted and skips the duplicate check; any other value must
        // parse to a nonzero number.
        if (!isEditMods && edtInvoiceNumber.string.length > 0) {
            if (edtInvoiceNumber.string != "0" && edtInvoiceNumber.long == 0L) {
                AppUtils.showMessage(this, R.string.error_invoice_number)
                edtInvoiceNumber.showErrorRes(R.string.custom_key2)
                return
            }

            // Passing 0 as the excluded id checks the number against all saved invoices.
            if (edtInvoiceNumber.string != "0" && BuySellRepository.invoiceNumberExists(edtInvoiceNumber.long, 0L)) {
                AppDialogs.showDialog(
                    self,
                    getString(R.string.attention),
                    getString(R.string.exist_invoice_number),
                    btnCancel = ""
                )
                edtInvoiceNumber.showErrorRes(R.string.invoice_number_duplicate)
                return
            }
        }

        //--------- save buy_sel cheques and payrecive
        if (bitmap != null) {
            AppUtils.saveBitmapToFile(bitmap!!, "buy_sell_" + buy_sell_id + ".jpg")
        }

        // A positive typed amount becomes a draft payment row, which finalizeDrafts below turns
        // into a saved transaction.
        if (edtPayRecive.double > 0.0) {
            val pay_reciveValues = ArrayList<ColumnValue>()
            pay_reciveValues.add(ColumnValue("buy_sell_id", "" + buy_sell_id))
            pay_reciveValues.add(ColumnValue("payer_id", "" + buyer_id))
            pay_reciveValues.add(ColumnValue("receiver_id", "" + seller_id))
            pay_reciveValues.add(ColumnValue("amount", "" + edtPayRecive.double))
            pay_reciveValues.add(ColumnValue("fund_acc_id", "" + FundAccFieldNames.getDefaultFundId()))
            pay_reciveValues.add(ColumnValue("is_draft", "1"))
            TableOps.insertRow("pay_recive", pay_reciveValues, false)
        }

        // The header row is inserted with the id reserved in onCreate, so drafts already tied to
        // this id belong to it.
        val buy_sell = ArrayList<ColumnValue>()
        buy_sell.add(ColumnValue("buy_sell_id", "" + buy_sell_id))
        buy_sell.add(ColumnValue("name", "" + PersonDao.getName(max(buyer_id, seller_id))))
        buy_sell.add(ColumnValue("buyer_id", "" + buyer_id))
        buy_sell.add(ColumnValue("seller_id", "" + seller_id))
        buy_sell.add(ColumnValue("amount", "" + amount))
        buy_sell.add(ColumnValue("pay", "" + pay))
        buy_sell.add(ColumnValue("off", "" + edtOff.double))
        buy_sell.add(ColumnValue("off_percent", "" + edtOffPercent.double))
        if (!isEditMods)
            buy_sell.add(ColumnValue("have_tax", if (chkHaveTax.isChecked) "1" else "0"))
        for (fl in fields.associate { it.columeName to AppUtils.getEditValue(it.edt) }) buy_sell.add(ColumnValue("" + fl.key, AppUtils.toDbString(fl.value)))
        // The header row is inserted before the rows that point to it.
        TableOps.insertRow("buy_sell", buy_sell, true)

        //------------------------ in outs
        for (o in listMaker.listMaker) {
            // Rows are inserted in list order, so each invoice_row_id equals the position plus
            // one; removed rows are skipped inside insertInOut.
            insertInOut(o)
        }
        // Runs after the header and rows exist, with the final parties and date.
        finalizeDrafts()

        // Both parties' balances are recalculated after the payment and invoice are in place.
        PersonDao.updateBalance(buyer_id)
        PersonDao.updateBalance(seller_id)

        // Stock is refreshed for the product of every row, removed ones included.
        for (struct in listMaker.listMaker) {
            StockTable.refresh(struct.product_id)
        }

        AppUtils.showMessage(this, R.string.invoice_has_been_registered)

        if (chkGoToInvoice.isChecked)
            openInvoice()

        // Marked as saved before finish so onPause clears the draft setting.
        intent.putExtra("isSaved", true)
        finish()
        TableSchema.applyUpdates()

        // For sells with the SMS panel enabled, a callback is registered that shows a fixed
        // message on a later activity; its confirm button sends the sale SMS for this invoice id.
        if (!isEditMods && PremiumManager.isSmsPanel()) {
            SecureBaseActivity.registerCallback { activity ->
                AppDialogs.showDialog(
                    activity,
                    getString(R.string.attention),
                    "\u0641\u0631\u0648\u0634 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062b\u0628\u062a \u0634\u062f.",
                    "\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9",
                    "",
                    onOk = {
                        SmsSender.sendSellSms(activity, buy_sell_id)
                    }
                )
            }
        }
    }

    /**
     * Turns this invoice's draft cheques and payments into final records. Cheques get the current
     * parties and date and is_draft 0; each draft payment is passed to
     * PayReceiveTable.saveTransaction.
     */
    fun finalizeDrafts() {
        if (buy_sell_id == 0L) return
        val contentValues = arrayListOf(
            ColumnValue("payer_id", "" + buyer_id),
            ColumnValue("receiver_id", "" + seller_id),
            ColumnValue("is_draft", "0"),
            ColumnValue(ChequeRepository.dateTimeColumn, "" + edtDateTime.getString())
        )
        val whereColons = arrayListOf(
            ColumnValue("is_draft", "1"),
            ColumnValue(ChequeRepository.removeColumn, "0"),
            ColumnValue("buy_sell_id", "" + buy_sell_id)
        )

        // Only cheques that are drafts, not removed and tied to this invoice are changed.
        TableOps.updateRows("cheque", contentValues, whereColons, true)

        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM pay_recive WHERE buy_sell_id = '" + buy_sell_id + "'  and  is_draft = '1'",
            null
        )
        // Payment drafts are selected by invoice id and the draft flag only; the removed flag is
        // not part of this query.
        while (cursor.moveToNext()) {
            PayReceiveTable.saveTransaction(
                Extensions.getCursorLong(cursor, "pay_recive_id"),
                buyer_id,
                seller_id,
                edtDateTime.getString(),
                true
            )
        }
        cursor.close()
    }

    /**
     * Remain here adds back the typed amount, so the button stays visible while anything beyond
     * other payments and cheques is still open, and hides at zero or below.
     */
    fun updateCheckOutVisibility() {
        val pay_remain = AppUtils.sumPrecise(amount, -pay, -cheque_total, edtPayRecive.double)
        runOnUiThread {
            btnCheckOut.visibility = View.VISIBLE
            if (pay_remain <= 0.0)
                btnCheckOut.visibility = View.GONE
        }
    }

    /**
     * Returns true when every sold product has enough stock, otherwise shows the shortage dialog
     * and returns false. Buys and reruns after final save skip the check.
     */
    fun checkStock(): Boolean {
        if (!checkExistLsT) return true
        if (isEditMods) return true

        val invoice_list = ArrayList<ListStruct>()
        // حذف مواردی که در فاکتور تکراری وجود دارند
        for (structItem in listMaker.listMaker) {
            // Builds one merged entry per product and SKU pair, summing counts, so a product split
            // over several rows is checked as a whole.
            if (structItem.is_remove) continue
            var struct: ListStruct? = null
            for (struct2 in invoice_list)
                // Rows match when both sku_id and product_id are equal; a SKU row and a plain row
                // of the same product stay separate.
                if (struct2.sku_id == structItem.sku_id && struct2.product_id == structItem.product_id) {
                    struct = struct2
                    break
                }
            if (struct == null) {//Sku  Not Found on [ invoice_list ]
                struct = ListStruct().apply {
                    sku_id = structItem.sku_id
                    product_id = structItem.product_id
                    count = structItem.count
                    name = structItem.name
                    isSub = structItem.isSub
                    is_remove = structItem.is_remove
                    // A merged entry keeps the in_out id and the sub flag of the first row of its
                    // pair.
                    inout_id = structItem.inout_id
                }
                invoice_list.add(struct)
            } else {
                struct.count = AppUtils.sumPrecise(struct.count, structItem.count)
            }
        }

        var lo = ""
        var imax = 0
        for (strcutItem in invoice_list) {
            if (!strcutItem.is_remove && strcutItem.product_id != 0L) {
                // When editing, the quantity this invoice already took is added back to what is
                // available, so unchanged rows do not fail against their own usage.
                var oldUsedCountInvoice = if (isLocked) {
                    InOutTable.getMaxAmount(strcutItem.inout_id)
                } else {
                    0.0
                }
                // A saved sub row's earlier usage is divided by the product's getZarib value when
                // that value is nonzero.
                if (isLocked && InOutTable.isSub(strcutItem.inout_id)) {
                    val rate = ProductDao.getZarib(strcutItem.product_id)
                    if (rate != 0.0) {
                        oldUsedCountInvoice /= rate
                    }
                }

                // SKU rows are checked against the SKU balance alone.
                if (strcutItem.sku_id > 0L) {
                    if (strcutItem.count <= StockTable.getSkuStock(strcutItem.sku_id).balance + oldUsedCountInvoice)
                        continue
                } else if (strcutItem.isSub) {
                    val inventory = StockTable.getProductStock(strcutItem.product_id)
                    val rate_convert = ProductDao.getZarib(strcutItem.product_id)
                    if (rate_convert == 0.0) {
                        val available = AppUtils.sumPrecise(inventory.balance, oldUsedCountInvoice)
                        if (strcutItem.count <= available) continue
                    } else {
                        // Example with getZarib 12: selling 24 sub units needs 24 / 12 = 2;
                        // balance 1, subBalance 12 and no earlier usage give 1 + 0 + 1 = 2, so the
                        // row passes.
                        val available = AppUtils.sumPrecise(inventory.balance, oldUsedCountInvoice, inventory.subBalance / rate_convert)
                        if (strcutItem.count / rate_convert <= available) continue
                    }
                } else if (strcutItem.count <= StockTable.getProductStock(strcutItem.product_id).balance + oldUsedCountInvoice) {
                    continue
                }
                // Each failing product's name is added on its own line to the warning text.
                lo = lo + strcutItem.name + "\n"
                imax++
            }
        }
        invoice_list.clear()

        if (imax > 0) {
            //نمایش پیغام هشدار و امکان ادامه عملیات ذخیره مقادیر
            val message = getString(R.string.buy_prohibited_error).replace("#", "\n" + lo)
            // The first button keeps the user on the screen; the second sets checkExistLsT to
            // false and reruns onConfirmed.
            AppDialogs.showDialog(
                self,
                getString(R.string.attention),
                message,
                getString(R.string.edit_invoice),
                getString(R.string.final_save),
                onCancel = {
                    checkExistLsT = false
                    onConfirmed()
                },
                onOk = {
                }
            )
            // False is returned even when the user later picks final save; the save then continues
            // through the rerun.
            return false
        }

        return true
    }

    /**
     * Price per unit stored in in_out. Example: fee 1000 with off_percent 10 gives 900, and with
     * tax 9 and the box checked 981.
     */
    fun finalPrice(struct: ListStruct): Double {
        var fee = struct.fee
        if (struct.off > 0.0) {
            fee = AppUtils.sumPrecise(fee, -struct.off)
        } else if (struct.off_percent > 0.0) {
            fee = AppUtils.sumPrecise(fee, -(struct.off_percent * fee / 100))
        }
        // The tax box is read directly, so this needs createView to have run first.
        return if (chkHaveTax.isChecked && struct.tax > 0.0)
            AppUtils.sumPrecise(fee, struct.tax * fee / 100)
        else fee
    }

    /**
     * The continue button clears confirmMods and reruns onConfirmed, so the overpay check is
     * skipped on the second pass.
     */
    fun showOverpayDialog() {
        AppDialogs.showDialog(
            self,
            getString(R.string.overpay_title),
            getString(R.string.overpay_message),
            getString(R.string.continue_save),
            getString(R.string.cancel),
            onOk = {
                confirmMods = false
                onConfirmed()
            }
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ProductDao.getRequestCode() && resultCode == Activity.RESULT_OK) {
            // The result holds an id string whose prefix tells a product pick from a SKU pick.
            val productId = data?.extras?.getString("product_id")!!
            // A product id goes straight to the editor popup; a SKU id opens a SKU list filtered
            // by the id without its prefix, and the chosen SKU is passed on with the prefix added
            // again.
            if (productId.startsWith("product")) {
                listMaker.showProductPopup(this, null, null, productId)
            } else if (productId.startsWith("sku")) {
                ActivitySelectList.launch(
                    self,
                    "sku",
                    filter = productId.replace("sku", ""),
                    onSelect = { skuId ->
                        listMaker.showProductPopup(this, null, null, "sku" + skuId)
                    }
                )
            }
        }
    }

    /**
     * With the preference on and a scanner present, volume down resumes the camera preview and the
     * key press is consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN &&
            SupermarketApp.prefs.getBoolean("isScanByKeyVolumeDown", false) &&
            listMaker.scanner != null
        ) {
            listMaker.scanner!!.resumeCameraPreview()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The camera stops on pause, and the unsaved rows of a new invoice are stored without removed
     * rows.
     */
    override fun onPause() {
        super.onPause()
        if (listMaker.scanner != null) {
            listMaker.scanner?.stopCamera()
        }
        val isSaved = intent.getBooleanExtra("isSaved", false)
        // Saved invoices, finished saves and empty lists clear the stored draft so loadDraft
        // offers nothing.
        if (!isLocked && !isSaved && listMaker.listMaker.size > 0) {
            val json = Gson().toJson(listMaker.listMaker.filter { !it.is_remove })
            SettingTable.putStringSetting("lastBuySellDraft", json)
        } else {
            SettingTable.putStringSetting("lastBuySellDraft", "")
        }
    }

    /**
     * Restarts the scanner and rereads payments and cheques, which picks up drafts added in the
     * child screens.
     */
    override fun onResume() {
        super.onResume()
        if (listMaker.scanner != null) {
            listMaker.scanner?.startCamera()
        }
        loadPayRecives()
        loadCheques()
        calculateTotal()
    }
}
