/*
 * Keeps the item rows of an invoice screen in step with an in-memory list and with the views that
 * show them. listMaker is the model. dragLayout shows one row view for each entry not flagged
 * is_remove, in the same order. When no entry is active, it holds a single message TextView
 * instead. Entries come from the quick-add inputs, the selector screens, barcode scans or the
 * popups, and each build*Row function turns an entry into a row view. The popups share the single
 * dialog field, so only one can be open at a time. pendingIds queues product keys picked together,
 * so each save reopens the same dialog for the next key. After any change, updateTotals refreshes
 * the summary text and the updateSum callback tells the host screen to recompute.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import com.google.gson.reflect.TypeToken
import app.inventory.InventoryDao
import obnetec.ObneTecRepo
import service.ServiceRepo
import sku.SkuRepo
import store.StoreTable
import app.report.rows.ReportBuilder
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.product.product.ProductDao
import app.media.ProductItem
import app.media.ProductSearchAdapter
import database.LedgerQueries
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.DragLinearLayout
import tools.Extensions
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.ActivityBarCodeScaner
import tools.activity.SecureBaseActivity
import tools.barcodescanner.ZXingScannerView
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker
import tools.custom_views.VerticalTextView
import tools.custom_views.flexbox.FlexboxLayout
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect
import app.marketer.ProductRules
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews
import widgets.createDotButton
import java.util.Collections

/**
 * Item list of a buy, sell or return invoice: quick-add inputs, rows and their add/edit popups.
 */
class BuySellAddEditor(
    val activity: SecureBaseActivity,
    wraper: LinearLayout,
    private val mode: Int,
    private var updateSum: () -> Unit
) {
    /**
     * Assigned only when the inline scanner starts and set back to null when its close button is
     * pressed. Readable from outside so the host can reach the running camera.
     */
    var scanner: ZXingScannerView? = null
        private set
    /**
     * Despite its name, this holds the last price written through the quick-add save button, or 0
     * after the name field is cleared. onPriceChanged compares the typed price with it to decide
     * whether that button and the lower-price error show.
     */
    var lastTotal = 0.0
    /**
     * The one popup shared by the service, cost, custom, product and return forms. A new popup
     * returns early while this one is showing, unless a dialog is handed back to it for chaining.
     */
    private var dialog: Dialog? = null
    /**
     * Assigned only when the custom, product or return popup builds a fresh dialog. The chained
     * calls that pass a dialog back reuse it, so it must already have been inflated by an earlier
     * call.
     */
    lateinit var popUpLayout: View
    private var currency = ""
    /**
     * Selects which price columns are read and written ("buy_price" vs "sell_price") and which
     * price labels are shown.
     */
    var isBuy = false
        private set
    /**
     * In return modes the list menu, several add buttons and the product popup are swapped for
     * their return versions.
     */
    private var isReturn = false
    /**
     * Removed rows stay in this list with is_remove set. Code that maps a view position to an
     * entry must skip those, as listIndexOf does. copyList serialises the whole list, removed
     * entries included.
     */
    var listMaker = ArrayList<ListStruct>()

    // The names the screens use for the rows, the reload, the scanner and the inputs.
    private var pendingIds = ArrayList<String>()
    /**
     * The quick-add inputs are public, while their behaviour is wired entirely in init.
     */
    val edtName: MyEditText
    val edtQty: MyEditText
    val edtPrice: MyEditText
    /**
     * Children are row views in listMaker order (active entries only), or a single TextView
     * holding the empty message when no row is active.
     */
    private val dragLayout: DragLinearLayout
    /**
     * Summary text written by updateTotals. It stays hidden while there are no active rows.
     */
    private val sumView: TextView

    /**
     * The order inside init matters. The mode flags are set first because the buttons and
     * visibility choices below read them. addEmptyMessage runs last, because the list always
     * starts empty.
     */
    init {
        // Both buy and return-buy price items at buy prices. MODE_OTHER leaves isBuy and isReturn
        // both false, so it behaves like a sell list.
        if (mode == MODE_BUY) isBuy = true
        if (mode == MODE_RETURN_BUY) isBuy = true
        isReturn = mode == MODE_RETURN_BUY || mode == MODE_RETURN_SELL
        currency = SupermarketApp.currency

        // The section's second button opens the copy, paste and clear menu. That button is hidden
        // below for return modes.
        val expandable1 = ExpandableSection(
            activity,
            wraper,
            title = activity.getString(2131953625),
            isExpanded = true,
            btn2String = activity.getString(2131952739),
            onBtn2Click = {
                showListMenu()
            }
        )
        if (isReturn) expandable1.btn2.visibility = View.GONE
        // The quick-add form is inflated straight into the expandable section's body. All the
        // views below are looked up in it, except the two header buttons, which come from the
        // activity.
        val ourLayout = activity.layoutInflater.inflate(2131558474, expandable1.lytBody)
        edtName = ourLayout.findViewById(2131362126)
        edtQty = ourLayout.findViewById(2131362113)
        edtPrice = ourLayout.findViewById(2131362118)
        val btnAdd = ourLayout.findViewById<View>(2131362903)
        (edtName.lytBtn.layoutParams as RelativeLayout.LayoutParams).setMargins(0, 0, 0, 0)
        (edtQty.lytBtn.layoutParams as RelativeLayout.LayoutParams).setMargins(0, 0, 0, 0)
        (edtPrice.lytBtn.layoutParams as RelativeLayout.LayoutParams).setMargins(0, 0, 0, 0)

        // In return modes one part of the inflated form is hidden.
        if (isReturn) ourLayout.findViewById<View>(2131362342).visibility = View.GONE

        dragLayout = ourLayout.findViewById(2131362336)
        sumView = ourLayout.findViewById(2131362881)
        sumView.visibility = View.GONE
        // These two header views are looked up on the whole activity and may be absent. The code
        // below checks btnCloseRight for null before touching either one.
        val btnCloseRight = activity.findViewById<TextView>(2131362810)
        val btnReset = activity.findViewById<TextView>(2131362811)
        val lytSum = ourLayout.findViewById<View>(2131362271)
        val btnSum = ourLayout.findViewById<View>(2131361879)
        val txtCostVal = ourLayout.findViewById<TextView>(2131362901)
        edtName.setHintDesc(AppUtils.wrapSmallFont(activity.getString(2131953816)))

        // The adapter gets a snapshot of all items taken when the editor is built. Its own
        // callback opens a popup through onSearchItemSelected, while the click listener set
        // further down records the pick for the quick-add row.
        val searchAdapter = ProductSearchAdapter(activity, ProductDao.instance.getAllItems()) { item -> onSearchItemSelected(item) }

        // Runs on each edit of the name field. The cost line shows only while the name is
        // non-empty. The header buttons are shown blank, with no-op click handlers.
        edtName.addWorkWatcher {
            lytSum.visibility = if (edtName.string.isNotEmpty()) View.VISIBLE else View.GONE
            if (btnCloseRight != null) {
                btnCloseRight.visibility = View.VISIBLE
                btnReset.visibility = View.VISIBLE
                btnCloseRight.text = ""
                btnReset.text = ""
                // clicks on these header buttons are swallowed while searching
                btnCloseRight.setOnClickListener { }
                btnReset.setOnClickListener { }
            }
        }
        // Quantity uses the plain decimal keyboard, and its calculator button is hidden a few
        // lines below.
        edtQty.setHideCalculator(true)
        edtQty.setInputType1(MyEditText.decimalType)
        edtPrice.setInputType1(MyEditText.decimalType)

        edtQty.calBtn!!.visibility = View.GONE
        // The IME actions chain Name → Qty → Price → Done. They match the editor-action listeners
        // below, which move focus and finally add the row from the price field.
        edtName.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        edtQty.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
        edtPrice.editText.imeOptions = EditorInfo.IME_ACTION_DONE
        edtName.applyMargins(0, 8)
        edtPrice.applyMargins(8, 0)
        edtQty.applyMargins(-3, -3)
        edtPrice.setHintDesc(activity.getString(2131952504))
        edtQty.setHintDesc(activity.getString(2131952168))

        // Local state shared by the closures below. Null means the typed name is free text and
        // will become a custom row, while a value means a catalogue item was picked.
        var selectedItem: ProductItem? = null
        edtName.autoEditText.setAdapter(searchAdapter)
        edtName.autoEditText.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                selectedItem = searchAdapter.getItem(position) as? ProductItem
                edtName.setEditable1(false)
                if (btnCloseRight != null) {
                    btnCloseRight.visibility = View.GONE
                    btnReset.visibility = View.GONE
                }
                edtQty.requestFocus()
            }
        // Quantity edits only refresh the cost line. Price edits also drive the save-price button
        // and the lower-price warning.
        edtQty.addWorkWatcher { showInputCost(txtCostVal) }
        edtPrice.addWorkWatcher { onPriceChanged(txtCostVal, mode, btnAdd, selectedItem) }
        // Clearing the name also forgets the pick and resets lastTotal to 0, so the next price
        // typed is compared against zero.
        edtName.clearBtn.setOnClickListener {
            selectedItem = null
            edtName.setEditable1(true)
            edtName.setText("")
            edtQty.setText("")
            edtPrice.setText("")
            lastTotal = 0.0
            txtCostVal.text = ""
        }
        // The action id is ignored, so any editor action moves to quantity. The whole quantity
        // text is selected so that typing replaces it.
        edtName.editText.setOnEditorActionListener { _, _, _ ->
            edtQty.requestFocus()
            edtQty.editText.setSelection(0, edtQty.string.length)
            true
        }
        edtQty.editText.setOnEditorActionListener { _, _, _ ->
            edtPrice.requestFocus()
            edtPrice.editText.setSelection(0, edtPrice.string.length)
            true
        }
        // stores the typed price as the selected item's own price
        btnAdd.setOnClickListener {
            // Products marked under the locked key refuse the price write and show a message, and
            // the button stays visible.
            if (ProductRules.isMarked(ProductRules.lockedKey(), selectedItem!!.productId)) {
                AppUtils.showMessage(activity, 2131953287)
                return@setOnClickListener
            }
            val item = selectedItem
            if (item != null) {
                // The ids are checked in the order sku, product, service, cost. An item that
                // carries both a sku id and a product id is written as a sku price.
                if (item.skuId > 0L) {
                    SkuRepo.instance.setPrice(item.skuId, if (isBuy) "buy_price" else "sell_price", edtPrice.double)
                } else if (item.productId > 0L) {
                    ProductDao.instance.updatePrice(item.productId, if (isBuy) "buy_price" else "sell_price", edtPrice.double)
                } else if (item.serviceId > 0L) {
                    ServiceRepo.instance.setPrice(item.serviceId, edtPrice.double)
                } else if (item.obneTecId > 0L) {
                    ObneTecRepo.instance.setPrice(item.obneTecId, edtPrice.double)
                }
            }
            // Recording the saved price here makes onPriceChanged hide the button again until the
            // typed price moves away from it.
            btnAdd.visibility = View.GONE
            lastTotal = edtPrice.double
        }

        // Adds one row from the three inputs and then resets the form. A picked item goes to its
        // typed row builder, with the typed quantity and price overriding the stored ones. Free
        // text needs a name, a price above 0 and a quantity above 0. For example, name "Bag",
        // quantity 2 and price 0 shows a dialog, adds nothing and keeps the inputs.
        fun addFromInputs() {
            if (btnCloseRight != null) {
                btnCloseRight.visibility = View.GONE
                btnReset.visibility = View.GONE
            }
            val item = selectedItem
            if (item != null) {
                if (item.skuId > 0L) {
                    // Passing a pending id of 0 means no in/out record is loaded, so the key and
                    // the typed values decide the row.
                    addProductRow("sku" + item.skuId, 0L, edtQty.double, edtPrice.double)
                } else if (item.productId > 0L) {
                    addProductRow("product" + item.productId, 0L, edtQty.double, edtPrice.double)
                } else if (item.serviceId > 0L) {
                    addServiceRow(item.serviceId, edtQty.double, edtPrice.double)
                } else if (item.obneTecId > 0L) {
                    addObneTecRow(item.obneTecId, edtQty.double, edtPrice.double)
                }
            } else {
                if (edtName.string.length <= 0 || !(edtPrice.double > 0.0) || !(edtQty.double > 0.0)) {
                    AppDialogs.showTwoButtonDialog(activity, activity.getString(2131951912), activity.getString(2131953520))
                    return
                }
                addCustomRow(edtName.string, edtQty.double, edtPrice.double)
            }
            // The reset runs only after a successful add. The early return above skips it, so the
            // user can correct the inputs.
            selectedItem = null
            edtName.setText("")
            edtQty.setText("")
            edtPrice.setText("")
            edtName.setEditable1(true)
            edtName.requestFocus()
            txtCostVal.text = ""
        }

        btnSum.setOnClickListener { addFromInputs() }
        // The Done action on price behaves exactly like the sum button.
        edtPrice.editText.setOnEditorActionListener { _, _, _ ->
            addFromInputs()
            true
        }

        val inner = ourLayout.findViewById<FlexboxLayout>(2131362280)
        // Wrapping is turned on so the action buttons flow onto further lines on narrow screens.
        inner.flexWrap = 1
        // Product selection is offered in every mode. In return modes, selectProducts queues the
        // picks into the return popup instead of the product popup.
        MyBtn(
            activity, inner, MyBtn.getTypeText(),
            activity.getString(2131953859),
            2131952731,
            btnWork = { selectProducts() }
        )
        // Creating a new product, and picking services, invoice costs or custom lines, are offered
        // only outside return modes. Returns can add only products.
        if (!isReturn) {
            MyBtn(
                activity, inner, MyBtn.getTypeText(),
                activity.getString(2131953242),
                2131952689,
                btnWork = { ProductDao.instance.showAddProductDialog(activity) }
            )
        }
        // Only return modes can pick from the items previously traded with the chosen person.
        if (isReturn) {
            MyBtn(
                activity, inner, MyBtn.getTypeText(),
                activity.getString(2131953847),
                2131952731,
                btnWork = { selectReturnedProducts() }
            )
        }
        // The camera button appears in every mode. Its scan results become product or sku rows
        // through handleBarcode.
        MyBtn(
            activity, inner, MyBtn.getTypeText(),
            activity.getString(2131953782),
            2131952731,
            btnWork = { openCamera() }
        )
        if (!isReturn) {
            MyBtn(
                activity, inner, MyBtn.getTypeText(),
                activity.getString(2131953954),
                2131952689,
                btnWork = {
                    ActivitySelectList.launch(activity, "service", onSelect = { id -> showServicePopup(activity, null, null, id) })
                }
            )
        }
        if (!isReturn) {
            MyBtn(
                activity, inner, MyBtn.getTypeText(),
                activity.getString(2131952149),
                2131952689,
                btnWork = {
                    ActivitySelectList.launch(activity, "invoice_cost", onSelect = { id -> showObneTecPopup(activity, null, null, id) })
                }
            )
        }
        if (!isReturn) {
            MyBtn(
                activity, inner, MyBtn.getTypeText(),
                activity.getString(2131953248),
                2131952689,
                btnWork = { showCustomPopup(activity, null, null) }
            )
        }

        // The list is empty at this point, so this always puts the empty-state message into
        // dragLayout.
        addEmptyMessage()
    }

    /**
     * Cost is quantity × price. For example, 3 × 2.5 shows 7.5 through format2, followed by the
     * currency.
     */
    private fun showInputCost(view: TextView) {
        val cost = edtQty.double * edtPrice.double
        view.text = activity.getString(2131953753) + " : " + PriceFormatter.format2(cost) + " " + currency
    }

    /**
     * Besides the cost line, in buy and sell modes only, the save-price button shows while the
     * typed price differs from lastTotal and an item is picked. Typing below lastTotal shows a
     * warning. For example, with lastTotal 100, typing 80 shows the button and the error, while
     * typing 100 hides both. The error is shown only when it is not already visible.
     */
    private fun onPriceChanged(view: TextView, mode: Int, btnAdd: View, selectedItem: ProductItem?) {
        val cost = edtQty.double * edtPrice.double
        view.text = activity.getString(2131953753) + " : " + PriceFormatter.format2(cost) + " " + currency
        if (mode == MODE_BUY || mode == MODE_SELL) {
            btnAdd.visibility = if (lastTotal == edtPrice.double) View.GONE else View.VISIBLE
            if (selectedItem == null) btnAdd.visibility = View.GONE
            if (lastTotal > edtPrice.double) {
                if (edtPrice.txtError.visibility == View.GONE) {
                    edtPrice.showError(activity.getString(2131952223))
                }
            } else {
                edtPrice.hideError()
            }
        }
    }

    /**
     * Builds the list menu each time it is opened. Each of its three rows receives the menu dialog
     * so it can dismiss it.
     */
    private fun showListMenu() {
        val view = activity.layoutInflater.inflate(2131558625, null)
        val menuDialog = AppDialogs.createStyledDialog(activity, view)
        if (!activity.isFinishing) {
            menuDialog.show()
        }
        view.findViewById<TextView>(2131362772).text = activity.getText(2131952739)
        val layout = view.findViewById<LinearLayout>(2131362272)
        AppUtils.addTitledRow(activity, layout, activity.getString(2131952147), activity.getString(2131952713), doWork = { copyList(menuDialog) })
        AppUtils.addTitledRow(activity, layout, activity.getString(2131953419), activity.getString(2131952746), doWork = { pasteList(menuDialog) })
        AppUtils.addTitledRow(activity, layout, activity.getString(2131952404), activity.getString(2131952752), doWork = { clearList(menuDialog) })
        AppUtils.applyFontToViews(view as ViewGroup)
    }

    /**
     * Serialises listMaker to JSON under the setting key "BuySellListCopy". With an empty list it
     * shows a toast instead, and the earlier copy stays in place. The menu closes either way.
     */
    private fun copyList(menuDialog: Dialog) {
        if (listMaker.size > 0) {
            val listSer: String = Gson().toJson(listMaker)
            SettingTable.putStringSetting("BuySellListCopy", listSer)
        } else {
            AppUtils.showToast(activity, activity.getString(2131952982))
        }
        updateSum()
        menuDialog.dismiss()
    }

    /**
     * Appends a previously copied list. A missing copy shows a toast and leaves the menu open.
     * Each pasted entry is flagged edited and gets inout_id 0, so it counts as a new line of this
     * invoice rather than a link to old records. Entries copied while removed keep is_remove and
     * stay hidden.
     */
    private fun pasteList(menuDialog: Dialog) {
        val listSer = SettingTable.getStringSetting("BuySellListCopy", "")
        if (listSer.length < 1) {
            AppUtils.showToast(activity, activity.getString(2131953285))
            return
        }
        val listType = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
        val tmpList = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(listSer, listType)
        for (tmp in tmpList) {
            tmp.is_edited = true
            tmp.inout_id = 0L
        }
        // Entries are appended after the current ones, and reloadRows then rebuilds every view so
        // that dragLayout matches the new list order.
        listMaker.addAll(tmpList)
        reloadRows()
        menuDialog.dismiss()
        updateSum()
        updateTotals()
        refreshRowNumbers()
    }

    /**
     * Flags every entry as removed instead of emptying listMaker. reloadRows then finds no active
     * entry and shows the empty message.
     */
    private fun clearList(menuDialog: Dialog) {
        for (i in listMaker) {
            i.is_remove = true
        }
        reloadRows()
        menuDialog.dismiss()
        updateSum()
        updateTotals()
    }

    /**
     * On the return-screen activity a buyer or seller must be chosen first. maxOf accepts
     * whichever of the two ids is set, and a dialog stops the flow when neither is above 0.
     */
    private fun selectProducts() {
        val act = activity
        if (act is ActivityAddOrEditProductBack && maxOf(act.getBuyerId(), act.getSellerId()) <= 0L) {
            AppDialogs.showTwoButtonDialog(activity, activity.getString(2131951912), activity.getString(2131953509))
            return
        }
        ActivityProductSelect.openSelector(activity, work = { ids -> addSelectedProducts(ids) })
    }

    /**
     * Queues every picked key and opens a popup for ids[0]. The save handlers remove each finished
     * key and reopen the shared dialog for the next one, until the queue is empty.
     */
    private fun addSelectedProducts(ids: ArrayList<String>) {
        pendingIds.clear()
        pendingIds.addAll(ids)
        if (isReturn) {
            showReturnItemPopup(activity, null, null, ids[0])
        } else {
            showProductPopup(activity, null, null, ids[0])
        }
    }

    /**
     * Works only on the return-screen activity and does nothing elsewhere. The selector gets the
     * person id and the direction flag, and the ids it returns are numeric in/out record ids, not
     * product keys.
     */
    private fun selectReturnedProducts() {
        val act = activity
        if (act is ActivityAddOrEditProductBack) {
            val isBackFromSell = act.isInput()
            val personId = maxOf(act.getBuyerId(), act.getSellerId())
            if (personId <= 0L) {
                AppDialogs.showTwoButtonDialog(activity, activity.getString(2131951912), activity.getString(2131953509))
                return
            }
            val intent = Intent().putExtra("person_id", personId).putExtra("isBackFromSell", isBackFromSell)
            ActivityProductSelect.openSelector(activity, 0L, intent = intent, work = { ids -> addReturnedItems(ids) })
        }
    }

    /**
     * A single picked record opens the return popup with it as pending_id. Several records are
     * added straight away as rows, using the price stored on each record. Ids that parse to 0 are
     * skipped in both cases.
     */
    private fun addReturnedItems(ids: ArrayList<String>) {
        if (ids.size == 1) {
            if (Extensions.parseLongSafe(ids[0]) == 0L) return
            showReturnItemPopup(activity, null, null, "", ids[0].toLong())
        } else {
            for (id in ids) {
                if (Extensions.parseLongSafe(id) != 0L) {
                    addProductRow("", id.toLong())
                }
            }
        }
    }

    /**
     * When the permission check returns false, this method stops. In that case showScanOptions
     * runs only through the callback handed to the check.
     */
    private fun openCamera() {
        if (!AppUtils.checkCameraPermission(activity, { showScanOptions() })) {
            return
        }
        showScanOptions()
    }

    /**
     * Does nothing while the inline camera is already open. Otherwise it asks which scanner to
     * use: the positive answer opens the scanner activity, and the negative answer starts the
     * inline one.
     */
    private fun showScanOptions() {
        val cameraLayout = activity.findViewById<View>(2131362341)
        if (cameraLayout.visibility == View.VISIBLE) return
        AppDialogs.showTwoButtonDialog(
            activity,
            activity.getString(2131953785),
            activity.getString(2131953854),
            yesText = activity.getString(2131953299),
            noText = activity.getString(2131952137),
            onNegativeButtonClick = { startInlineScanner(cameraLayout) },
            onPositiveButtonClick = { launchBarcodeActivity() }
        )
    }

    /**
     * Results from the scanner activity go through handleBarcode with scrollToNew false, so a new
     * product opens its popup rather than being added silently.
     */
    private fun launchBarcodeActivity() {
        ActivityBarCodeScaner.showScannerDialog(activity) { strCode: String -> handleBarcode(strCode, false) }
    }

    /**
     * Sets up the embedded scanner. The label reflects the volume-key scan mode preference, which
     * is also passed to the scanner as its consecutive-scan setting. Each result goes to
     * handleBarcode with scrollToNew true, so new items are added directly and scrolled into view.
     */
    private fun startInlineScanner(cameraLayout: View) {
        scanner = activity.findViewById(2131362552)
        val txtScanMode = activity.findViewById<TextView>(2131362857)
        val btnClose = activity.findViewById<View>(2131362038)
        val btnSetting = activity.findViewById<View>(2131362551)
        val txtFlash = activity.findViewById<TextView>(2131362167)
        val isScanByKeyVolumeDown = SupermarketApp.prefs.getBoolean("isScanByKeyVolumeDown", false)
        if (isScanByKeyVolumeDown) {
            txtScanMode.setText(2131952118)
        } else {
            txtScanMode.setText(2131952935)
        }
        cameraLayout.visibility = View.VISIBLE
        btnSetting.setOnClickListener { ActivitySetting.showScanModeDialog(activity) }
        // The label is chosen from the flash state before the toggle, and then the state is
        // flipped.
        txtFlash.setOnClickListener {
            if (scanner!!.getFlash()) {
                txtFlash.setText(2131952686)
            } else {
                txtFlash.setText(2131952685)
            }
            scanner!!.setFlash(!scanner!!.getFlash())
        }
        // Closing hides the panel, stops the camera and sets scanner to null, so a later start
        // reassigns it.
        btnClose.setOnClickListener {
            cameraLayout.visibility = View.GONE
            scanner!!.stopCamera()
            scanner = null
        }
        // The camera is stopped before it is configured and started. This gives a restart from a
        // known state if it was already running.
        scanner!!.stopCamera()
        scanner!!.setBorderStrokeWidth(AppUtils.getDimension(2131165516).toInt())
        scanner!!.setBorderLineLength(AppUtils.getDimension(2131165194).toInt())
        scanner!!.setBorderCornerRadius(AppUtils.getDimension(2131165260).toInt())
        scanner!!.setBorderColor(Color.parseColor("#FAAB1A"))
        scanner!!.setConsecutiveType1(isScanByKeyVolumeDown)
        scanner!!.setResultWork1 { strCode: String -> handleBarcode(strCode, true) }
        scanner!!.startCamera()
    }

    /**
     * A sku pick opens its popup and returns at once, leaving the quick-add inputs untouched. The
     * product, service and cost checks are independent, so an item carrying several ids tries
     * several popups. Once one popup's dialog is showing, the later popups return early. After any
     * non-sku pick the inputs are cleared and unlocked.
     */
    private fun onSearchItemSelected(item: ProductItem) {
        if (item.skuId > 0L) {
            showProductPopup(activity, null, null, "sku" + item.skuId)
            return
        }
        if (item.productId > 0L) {
            showProductPopup(activity, null, null, "product" + item.productId)
        }
        if (item.serviceId > 0L) {
            showServicePopup(activity, null, null, item.serviceId)
        }
        if (item.obneTecId > 0L) {
            showObneTecPopup(activity, null, null, item.obneTecId)
        }
        edtName.setEditable1(true)
        edtName.setText("")
        edtName.requestFocus()
        edtQty.setText("")
        edtPrice.setText("")
    }

    /**
     * Matches the code against the product table first and the sku table second. Both raw and
     * digit-normalised forms are tried, and only rows whose remove column is '0' count. Line
     * breaks are stripped first, because scanners may append them. An unknown code shows a message
     * and adds nothing.
     */
    fun handleBarcode(result: String, scrollToNew: Boolean) {
        val value = result.replace("\n", "").replace("\r", "")
        val value1 = AppUtils.normalizeDigits(value)
        val productDao = ProductDao.instance
        var cursor = SupermarketApp.database.rawQuery(
            "SELECT product_id FROM product WHERE ( bar_code = ? OR bar_code = ?) AND " +
                    productDao.removeColumn + " = '0' LIMIT 1",
            arrayOf(value, value1)
        )
        val selectedId: Long = if (cursor.moveToFirst()) Extensions.getCursorLong(cursor, "product_id") else 0L
        cursor.close()
        val selectedId1: Long
        // The sku table is queried only when no product matched, so a code present in both
        // resolves to the product.
        if (selectedId == 0L) {
            cursor = SupermarketApp.database.rawQuery(
                "SELECT sku_id FROM sku WHERE  (bar_code = ? OR bar_code = ? )  AND " +
                        productDao.removeColumn + " = '0' LIMIT 1",
                arrayOf(value, value1)
            )
            selectedId1 = if (cursor.moveToFirst()) Extensions.getCursorLong(cursor, "sku_id") else 0L
            cursor.close()
        } else {
            selectedId1 = 0L
        }

        if (selectedId == 0L && selectedId1 == 0L) {
            AppUtils.showMessage(activity, 2131953621)
            return
        }
        // Builds the same "product<id>" / "sku<id>" key that buildProductRow stores as the row
        // tag, so the lookup below can find an existing row.
        val key = if (selectedId > 0L) "product$selectedId" else "sku$selectedId1"
        val editRow = findRowByTag(key)
        // Scanning an item already listed adds 1 to that row's count and rebuilds the row in
        // place. For example, scanning the same code twice inline leaves one row with count 2.
        if (editRow != null) {
            // The row's child index in dragLayout is counted among the entries not removed to find
            // its entry in listMaker. The swap listener in refreshRowNumbers keeps both in the same order.
            val struct = listMaker[listIndexOf(dragLayout.indexOfChild(editRow))]
            struct.count = struct.count + 1
            buildProductRow(activity, editRow, struct)
            return
        }
        // The scroll is posted so that it runs after the new row has been laid out and its y
        // position is known.
        if (scrollToNew) {
            val scrollView = activity.findViewById<NestedScrollView>(2131362554)
            val newRow = addProductRow(key)
            scrollView.post { scrollView.smoothScrollTo(0, newRow.y.toInt()) }
        } else {
            showProductPopup(activity, null, null, key)
        }
    }

    /**
     * Tax counts only on the two invoice screens. On the buy/sell screen it also requires the tax
     * setting not to be locked, and a locked setting always yields false. Every other activity
     * yields false.
     */
    fun isTaxEnabled(): Boolean {
        val act = activity
        if (act is ActivityAddOrEditBuySell) {
            if (!act.isTaxLocked()) {
                return act.chkHaveTax.isChecked
            }
        } else if (act is ActivityPreInvoiceMaker) {
            return act.chkHaveTax.isChecked
        }
        return false
    }

    /**
     * A percent above 0 wins over the fixed discount, and the percent applies to the unit fee. For
     * example, fee 200 with off_percent 10 gives 20. With off_percent 0 and off 15 the result is
     * 15.
     */
    fun discountAmount(struct: ListStruct): Double {
        val off = struct.off
        return if (struct.off_percent > 0.0) struct.fee * struct.off_percent / 100 else off
    }

    /**
     * Tax applies to the fee after the discount. For example, fee 200 with a 10% discount gives
     * 180, and a tax of 9 then gives 180 × 9 / 100 = 16.2. It is 0 when tax is disabled on this
     * screen or the entry has no tax.
     */
    fun taxAmount(struct: ListStruct): Double {
        if (!isTaxEnabled()) {
            return 0.0
        }
        return if (struct.tax > 0.0) {
            AppUtils.sumPrecise(struct.fee, -discountAmount(struct)) * struct.tax / 100
        } else 0.0
    }

    /**
     * A per-unit figure, with the count not applied: fee − discount + tax. With the numbers above,
     * 200 − 20 + 16.2 = 196.2. Callers multiply by count.
     */
    fun unitTotal(struct: ListStruct): Double {
        val off = discountAmount(struct)
        val tax = taxAmount(struct)
        return AppUtils.sumPrecise(struct.fee, -off, tax)
    }

    /**
     * Scans from the last child down, so among duplicate tags the last one wins. The first pass
     * asks for the index childCount, which getChildAt returns null for, and the null check covers
     * that. The tag is turned into a string, so only product rows, which get tags in
     * buildProductRow, can match.
     */
    fun findRowByTag(item_id: String): View? {
        var childCount = dragLayout.childCount
        while (-1 < childCount) {
            if (dragLayout.getChildAt(childCount) != null && item_id == "" + dragLayout.getChildAt(childCount).tag) {
                return dragLayout.getChildAt(childCount)
            }
            childCount--
        }
        return null
    }

    /**
     * Maps a position among visible rows to its index in listMaker by counting only entries not
     * removed. For example, with [A removed, B, C], position 1 yields index 2. If no entry
     * matches, the position is returned unchanged.
     */
    private fun listIndexOf(viewPosition: Int): Int {
        var seen = -1
        for (i in listMaker.indices) {
            if (!listMaker[i].is_remove) seen++
            if (seen == viewPosition) return i
        }
        return viewPosition
    }

    /**
     * Runs on the UI thread because callers may not be on it. The swap listener is installed again
     * on every call. After a drag it swaps the two model entries through listIndexOf and relabels
     * both dragged views. Every row is then renumbered from 1, and the empty-message TextView is
     * skipped because it has no label view.
     */
    fun refreshRowNumbers() {
        activity.runOnUiThread {
            dragLayout.setOnViewSwapListener { firstView, firstPosition, secondView, secondPosition ->
                Collections.swap(listMaker, listIndexOf(firstPosition), listIndexOf(secondPosition))
                secondView.findViewById<VerticalTextView>(2131362855)
                    .setVerticalText(activity.getString(2131953751) + " " + (firstPosition + 1))
                firstView.findViewById<VerticalTextView>(2131362855)
                    .setVerticalText(activity.getString(2131953751) + " " + (secondPosition + 1))
                firstView.invalidate()
            }
            for (i in 0 until dragLayout.childCount) {
                val vt = dragLayout.getChildAt(i).findViewById<VerticalTextView>(2131362855)
                if (vt != null) {
                    vt.setText(activity.getString(2131953751) + " " + (i + 1))
                    vt.invalidate()
                }
            }
        }
    }

    /**
     * Sums every active row: unitTotal × count for the total, discount × count for the discount
     * line, and the counts themselves. Sums go through sumPrecise. In the same pass it collects
     * the names of products that appear in more than one active row.
     */
    fun updateTotals() {
        val tmpIds = ArrayList<Long>()
        var sum = 0.0
        var off = 0.0
        var count = 0.0
        var pListName = ""
        for (list in listMaker) {
            if (list.is_remove) continue
            sum = AppUtils.sumPrecise(sum, unitTotal(list) * list.count)
            off = AppUtils.sumPrecise(off, discountAmount(list) * list.count)
            count = AppUtils.sumPrecise(count, list.count)
            // collect products that appear in more than one row
            for (d in listMaker) {
                if (list != d && !d.is_remove && listMaker.indexOf(list) < listMaker.indexOf(d)) {
                    if (d.sku_id > 0L) {
                        if (list.sku_id == d.sku_id && !tmpIds.contains(list.sku_id)) {
                            pListName = pListName + list.name + " , "
                            tmpIds.add(list.sku_id)
                        }
                        continue
                    }
                    if (list.product_id == d.product_id && d.product_id > 0L && !tmpIds.contains(list.product_id)) {
                        pListName = pListName + list.name + " , "
                        tmpIds.add(list.product_id)
                    }
                }
            }
        }
        tmpIds.clear()
        // Duplicate names, when any exist, are prefixed with a label and joined before the totals
        // in the same HTML text.
        if (pListName.isNotEmpty()) {
            pListName = Extensions.toSimpleText(activity.getString(2131953721)) + ": " +
                    AppUtils.replaceFirst(pListName, " , ", "") + "<br>"
        }
        val activeRows = listMaker.filter { !it.is_remove }
        // With no active rows the summary is blanked and hidden. The empty-state message comes
        // from addEmptyMessage instead.
        if (activeRows.size == 0) {
            sumView.text = ""
            sumView.visibility = View.GONE
        } else {
            sumView.visibility = View.VISIBLE
            val context = SupermarketApp.context
            // Three lines separated by <br>: the quantity total with a unit label, the discount
            // total, and the grand total, each formatted with formatPlain plus the currency.
            sumView.text = Html.fromHtml(
                pListName +
                        context.getString(2131952168) +
                        " : " +
                        PriceFormatter.formatPlain(count) +
                        " " +
                        context.getString(2131954208) +
                        "<br>" +
                        context.getString(2131953752) +
                        " : " +
                        PriceFormatter.formatPlain(off) +
                        " " +
                        currency +
                        "<br>" +
                        context.getString(2131954111) +
                        " : " +
                        PriceFormatter.formatPlain(sum) +
                        " " +
                        currency
            )
        }
    }

    /**
     * Rebuilds every row view from listMaker. The row type is chosen by the first id above 0, in
     * the order product, service, invoice cost, and anything else becomes custom. Sku entries also
     * carry a product_id, so they take the product branch.
     */
    fun reloadRows() {
        dragLayout.removeAllViews()
        for (i in listMaker) {
            if (i.is_remove) continue
            if (i.product_id > 0L) {
                buildProductRow(activity, null, i)
                continue
            }
            if (i.service_id > 0L) {
                buildServiceRow(activity, null, i)
                continue
            }
            if (i.invoice_cost_id > 0L) {
                buildCostRow(activity, null, i)
                continue
            }
            buildCustomRow(activity, null, i)
        }
        // The empty message comes first, and then the totals, so an all-removed list shows the
        // message and a hidden summary.
        addEmptyMessage()
        updateTotals()
    }

    /**
     * Adds the message only when no entry is active. It then becomes dragLayout's lone TextView
     * child, which every build*Row function removes before adding a row. Each mode's string has
     * one fixed phrase replaced by the same phrase passed through toCleanText and toPlainText. An
     * unknown mode gives empty text.
     */
    fun addEmptyMessage() {
        if (listMaker.filter { !it.is_remove }.size == 0) {
            val message: String = when (mode) {
                MODE_BUY -> activity.getString(2131951993).replace(
                    "\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u0631\u062f\u06cc\u062f",
                    Extensions.toPlainText(Extensions.toCleanText("\u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u0631\u062f\u06cc\u062f"))
                )
                MODE_SELL -> activity.getString(2131953882).replace(
                    "\u0641\u0631\u0648\u062e\u062a\u06cc\u062f",
                    Extensions.toPlainText(Extensions.toCleanText("\u0641\u0631\u0648\u062e\u062a\u06cc\u062f"))
                )
                MODE_RETURN_BUY -> activity.getString(2131951918).replace(
                    "\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647\u200c\u0627\u06cc\u062f",
                    Extensions.toPlainText(Extensions.toCleanText("\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647\u200c\u0627\u06cc\u062f"))
                )
                MODE_RETURN_SELL -> activity.getString(2131951934).replace(
                    "\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647 \u0634\u062f\u0647\u200c\u0627\u0646\u062f",
                    Extensions.toPlainText(Extensions.toCleanText("\u0628\u0631\u06af\u0634\u062a \u062f\u0627\u062f\u0647 \u0634\u062f\u0647\u200c\u0627\u0646\u062f"))
                )
                MODE_OTHER -> activity.getString(2131952231)
                else -> ""
            }
            FormViews.createTextView(activity, parent = dragLayout, text = message, gravity = Gravity.CENTER)
        }
    }

    /**
     * All ids are zeroed, so reloadRows later rebuilds this entry through the custom branch.
     */
    fun addCustomRow(name: String, qty: Double, price: Double): View {
        val tmp = ListStruct()
        tmp.name = name
        tmp.count = qty
        tmp.fee = price
        tmp.product_id = 0L
        tmp.sku_id = 0L
        tmp.service_id = 0L
        listMaker.add(tmp)
        return buildCustomRow(activity, null, tmp)
    }

    /**
     * A negative price or quantity means "use the stored price" or "use 1". The id is placed in
     * the query text. If no service row matches, the blank entry is still appended and shown.
     */
    fun addServiceRow(service_id: Long, qty: Double, price: Double): View {
        val struct = ListStruct()
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM service WHERE service_id = $service_id LIMIT 1", null)
        if (cursor.moveToFirst()) {
            struct.name = Extensions.getCursorString(cursor, "name")
            struct.selectedPriceColumName = "price"
            struct.service_id = Extensions.getCursorLong(cursor, "service_id")
            struct.unit = Extensions.getCursorString(cursor, "unit")
            struct.tax = Extensions.getCursorDouble(cursor, "tax")
            struct.fee = if (price >= 0.0) price else Extensions.getCursorDouble(cursor, struct.selectedPriceColumName)
            struct.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
            struct.haveSubProduct = false
            struct.count = if (qty >= 0.0) qty else 1.0
            struct.is_edited = true
            struct.service_fix_price = Extensions.getCursorDouble(cursor, "fix_price")
        }
        cursor.close()
        listMaker.add(struct)
        return buildServiceRow(activity, null, struct)
    }

    /**
     * Same flow as addServiceRow for an invoice-cost record, except that no tax or fixed price is
     * read.
     */
    fun addObneTecRow(invoice_cost_id: Long, qty: Double, price: Double): View {
        val struct = ListStruct()
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM invoice_cost WHERE invoice_cost_id = $invoice_cost_id LIMIT 1", null)
        if (cursor.moveToFirst()) {
            struct.name = Extensions.getCursorString(cursor, "name")
            struct.selectedPriceColumName = "price"
            struct.invoice_cost_id = Extensions.getCursorLong(cursor, "invoice_cost_id")
            struct.unit = Extensions.getCursorString(cursor, "unit")
            struct.fee = if (price >= 0.0) price else Extensions.getCursorDouble(cursor, struct.selectedPriceColumName)
            struct.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
            struct.haveSubProduct = false
            struct.count = if (qty >= 0.0) qty else 1.0
            struct.is_edited = true
        }
        cursor.close()
        listMaker.add(struct)
        return buildCostRow(activity, null, struct)
    }

    /**
     * With the defaults (no pending id, qty and cost -1) the row gets count 1 and the stored buy
     * or sell price. For example, addProductRow("product12") in sell mode takes sell_price from
     * product 12. A pending id loads its in/out record, and that record's sku or product replaces
     * the key given.
     */
    fun addProductRow(product_sku_id: String, pending_id: Long = 0L, qty: Double = -1.0, cost: Double = -1.0): View {
        var selectedId = product_sku_id
        val dims = if (pending_id > 0L) LedgerQueries.loadInOut(pending_id) else null
        if (dims != null) {
            selectedId = if (dims.skuId > 0L) "sku" + dims.skuId else "product" + dims.productId
        }
        val struct = ListStruct()
        struct.is_edited = true
        // The sku branch is tested first. Its name joins the parent product's name with the sku
        // name, and the unit comes from the parent product.
        if (selectedId.contains("sku")) {
            val id = selectedId.replace("sku", "")
            val cursor = SupermarketApp.database.rawQuery("SELECT * FROM sku WHERE sku_id = $id LIMIT 1", null)
            if (cursor.moveToFirst()) {
                val productDao = ProductDao.instance
                val productName = productDao.getProductName(Extensions.getCursorLong(cursor, "product_id"))
                struct.name = productName + " " + Extensions.getCursorString(cursor, "name")
                struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                struct.sku_id = Extensions.getCursorLong(cursor, "sku_id")
                struct.product_id = Extensions.getCursorLong(cursor, "product_id")
                struct.unit = productDao.getUnit(struct.product_id, activity.getString(2131953313))
                struct.fee = if (cost >= 0.0) cost else Extensions.getCursorDouble(cursor, struct.selectedPriceColumName)
                struct.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
                struct.tax = productDao.getTax(struct.product_id)
                struct.haveSubProduct = false
                struct.count = if (qty >= 0.0) qty else 1.0
                // In buy modes, products marked under the zero-buy-price rule get fee 0, even when
                // a cost was passed in.
                if (isBuy && ProductRules.isMarked(ProductRules.zeroBuyPriceKey(), struct.product_id)) {
                    struct.fee = 0.0
                }
            }
            cursor.close()
        } else if (selectedId.contains("product")) {
            val id = selectedId.replace("product", "")
            // The product id is set from the key before the query, so the entry keeps it even when
            // the product row is missing.
            struct.product_id = AppUtils.parseLongValue(id)
            val cursor = SupermarketApp.database.rawQuery("SELECT * FROM product WHERE product_id = $id LIMIT 1", null)
            if (cursor.moveToFirst()) {
                struct.name = Extensions.getCursorString(cursor, "name")
                struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                struct.unit = Extensions.getCursorString(cursor, "unit")
                // a given price wins over the stored one
                struct.fee = if (cost >= 0.0) cost else Extensions.getCursorDouble(cursor, struct.selectedPriceColumName)
                struct.sub_unit = Extensions.getCursorString(cursor, "unit_sub")
                struct.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
                struct.haveSubProduct = Extensions.getCursorDouble(cursor, "zarib") != 0.0
                struct.count = if (qty >= 0.0) qty else 1.0
                struct.tax = Extensions.getCursorDouble(cursor, "tax")
                if (isBuy && ProductRules.isMarked(ProductRules.zeroBuyPriceKey(), struct.product_id)) {
                    struct.fee = 0.0
                }
            }
            cursor.close()
        }
        // In return modes the in/out record's price replaces the fee, and the pending id is stored
        // as back_attach_id (0 when there is none).
        if (isReturn) {
            if (dims != null) struct.fee = dims.price
            struct.back_attach_id = pending_id
        }
        listMaker.add(struct)
        return buildProductRow(activity, null, struct)
    }

    /**
     * Asks before deleting, and runs onDelete only on the positive answer.
     */
    private fun confirmDelete(a: Activity, onDelete: () -> Unit) {
        AppDialogs.showTwoButtonDialog(
            a, a.getString(2131951912),
            a.getString(2131952316),
            yesText = a.getString(2131954390),
            noText = a.getString(2131953266),
            onPositiveButtonClick = { onDelete() }
        )
    }

    /**
     * cost is the per-unit total captured when the row was built, and only count changes here. For
     * example, a unit total of 196.2 at count 2 shows 392.4. Both the summary and the host are
     * refreshed.
     */
    private fun showRowTotal(cost: Double, struct: ListStruct, costView: TextView, a: Activity) {
        val rowTotal = cost * struct.count
        costView.text = Html.fromHtml(a.getString(2131953753) + ": " + PriceFormatter.formatPlain(rowTotal) + " " + currency)
        updateTotals()
        updateSum()
    }

    /**
     * Unlike showRowTotal, this does not call updateSum. The service picker callbacks call it
     * themselves.
     */
    private fun showServiceRowTotal(cost: Double, struct: ListStruct, costView: TextView, a: Activity) {
        val rowTotal = cost * struct.count
        costView.text = Html.fromHtml(a.getString(2131953753) + ": " + PriceFormatter.formatPlain(rowTotal) + " " + currency)
        updateTotals()
    }

    /**
     * Recomputed from the entry every time as (fee − off) × count, with no tax or percent. For
     * example, fee 50, off 5 and count 3 show 135.
     */
    private fun showCostRowTotal(struct: ListStruct, costView: TextView, a: Activity) {
        val rowTotal = AppUtils.sumPrecise(struct.fee, -struct.off) * struct.count
        costView.text = Html.fromHtml(a.getString(2131953753) + ": " + PriceFormatter.formatPlain(rowTotal) + " " + currency)
        updateTotals()
        updateSum()
    }

    /**
     * Draws or redraws a service row. A given addedView is cleared and refilled in place and is
     * not added to dragLayout again. Otherwise a new row is inflated and appended as draggable.
     * The per-unit total is captured once, so later picker changes affect only the count, while
     * fee or discount changes go through the popup and another build.
     */
    fun buildServiceRow(a: SecureBaseActivity, addedView: View?, struct: ListStruct): View {
        // A lone TextView child is the empty-state message, and it has to go before the first real
        // row is added.
        if (dragLayout.childCount == 1 && dragLayout.getChildAt(0) is TextView) {
            dragLayout.removeAllViews()
        }
        val rowView = addedView ?: a.layoutInflater.inflate(2131558626, null)
        val w = AppUtils.getDimension2(2131165194)
        val lytBtns = rowView.findViewById<LinearLayout>(2131362318)
        lytBtns.removeAllViews()
        lytBtns.addView(FormViews.createTextView(a, text = AppUtils.wrapBold(struct.name), textSize = w))
        lytBtns.addView(
            FormViews.createTextView(
                a, text = a.getString(2131953566) + ": " + PriceFormatter.formatPlain(struct.fee) + " " + currency,
                textSize = w
            )
        )
        // The raw discount value is shown here, but the captured total below uses discountAmount,
        // which also honours a percent.
        val off = struct.off
        val tax = taxAmount(struct)
        val rowTotal = unitTotal(struct)
        if (off > 0.0) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131953324) + ": " + PriceFormatter.formatPlain(struct.off) + " " + currency,
                    textSize = w
                )
            )
        }
        if (tax > 0.0) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131954144) + ": " + PriceFormatter.formatPlain(tax) + " " + currency,
                    textSize = w
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            lytBtns.addView(FormViews.createTextView(a, text = struct.invoice_info, textSize = AppUtils.getDimension2(2131165194)))
        }
        val txtCostVal = FormViews.createTextView(a, text = "", textSize = w)
        lytBtns.addView(txtCostVal)
        val numberPicker = rowView.findViewById<MyNumberPicker>(2131362464)
        // Both picker directions store the new count, refresh the row total and mark the entry
        // edited, so it is saved with the invoice.
        numberPicker.setUpWork1 { q: Double ->
            struct.count = q
            showServiceRowTotal(rowTotal, struct, txtCostVal, a)
            struct.is_edited = true
            updateSum()
        }
        numberPicker.setDownWork1 { q: Double ->
            struct.count = q
            showServiceRowTotal(rowTotal, struct, txtCostVal, a)
            struct.is_edited = true
            updateSum()
        }
        numberPicker.setNumber(struct.count)
        numberPicker.setExtra(struct.unit)
        showServiceRowTotal(rowTotal, struct, txtCostVal, a)
        FormViews.alternateRowBackgrounds(a, lytBtns)
        lytBtns.setOnClickListener { showServicePopup(a, rowView, struct, struct.service_id) }
        if (addedView == null) {
            dragLayout.addDraggableView(rowView, rowView.findViewById<TextView>(2131362855))
        }
        refreshRowNumbers()
        AppUtils.applyFontToViews(rowView as ViewGroup)
        updateSum()
        // Deleting removes the view and flags the entry instead of dropping it from listMaker, so
        // that listIndexOf and the persisted data still see it. The listener returns false, so the
        // long press is not reported as consumed.
        lytBtns.setOnLongClickListener {
            confirmDelete(a) {
                dragLayout.removeView(rowView)
                struct.is_remove = true
                struct.is_edited = true
                refreshRowNumbers()
                addEmptyMessage()
                updateSum()
                updateTotals()
            }
            false
        }
        return rowView
    }

    /**
     * Same layout as the other rows. The price label follows buy or sell mode, and the total is
     * captured from unitTotal. The picker handlers go through showRowTotal, which also notifies
     * the host.
     */
    fun buildCustomRow(a: SecureBaseActivity, addedView: View?, struct: ListStruct): View {
        if (dragLayout.childCount == 1 && dragLayout.getChildAt(0) is TextView) {
            dragLayout.removeAllViews()
        }
        val rowView = addedView ?: a.layoutInflater.inflate(2131558626, null)
        val lytBtns = rowView.findViewById<LinearLayout>(2131362318)
        lytBtns.removeAllViews()
        val w = AppUtils.getDimension2(2131165194)
        lytBtns.addView(FormViews.createTextView(a, text = AppUtils.wrapBold(struct.name), textSize = w))
        if (isBuy) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131952002) + ": " + PriceFormatter.formatPlain(struct.fee) + " " + currency,
                    textSize = w
                )
            )
        } else {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131953885) + ": " + PriceFormatter.formatPlain(struct.fee) + " " + currency,
                    textSize = w
                )
            )
        }
        val off = discountAmount(struct)
        val rowTotal = unitTotal(struct)
        if (off > 0.0) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131953324) + ": " + PriceFormatter.formatPlain(off) + " " + currency,
                    textSize = w
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            lytBtns.addView(FormViews.createTextView(a, text = struct.invoice_info, textSize = AppUtils.getDimension2(2131165194)))
        }
        val lblRowTotal = FormViews.createTextView(a, text = "", textSize = w)
        lytBtns.addView(lblRowTotal)
        val numberPicker = rowView.findViewById<MyNumberPicker>(2131362464)
        numberPicker.setUpWork1 { q: Double ->
            struct.count = q
            showRowTotal(rowTotal, struct, lblRowTotal, a)
            struct.is_edited = true
        }
        numberPicker.setDownWork1 { q: Double ->
            struct.count = q
            showRowTotal(rowTotal, struct, lblRowTotal, a)
            struct.is_edited = true
        }
        numberPicker.setNumber(struct.count)
        numberPicker.setExtra(struct.unit)
        showRowTotal(rowTotal, struct, lblRowTotal, a)
        FormViews.alternateRowBackgrounds(a, lytBtns)
        // Tapping reopens the custom popup bound to this row's view and entry, so a save redraws
        // this same row.
        lytBtns.setOnClickListener { showCustomPopup(a, rowView, struct) }
        if (addedView == null) {
            dragLayout.addDraggableView(rowView, rowView.findViewById<View>(2131362855))
        }
        lytBtns.setOnLongClickListener {
            confirmDelete(a) {
                dragLayout.removeView(rowView)
                struct.is_remove = true
                struct.is_edited = true
                updateSum()
                updateTotals()
                addEmptyMessage()
                refreshRowNumbers()
            }
            false
        }
        refreshRowNumbers()
        AppUtils.applyFontToViews(rowView as ViewGroup)
        return rowView
    }

    /**
     * Invoice-cost rows show the raw fixed discount, and their totals ignore tax and percent
     * through showCostRowTotal.
     */
    fun buildCostRow(a: Activity, addedView: View?, struct: ListStruct): View {
        if (dragLayout.childCount == 1 && dragLayout.getChildAt(0) is TextView) {
            dragLayout.removeAllViews()
        }
        val rowView = addedView ?: a.layoutInflater.inflate(2131558626, null)
        val lytBtns = rowView.findViewById<LinearLayout>(2131362318)
        lytBtns.removeAllViews()
        val w = AppUtils.getDimension2(2131165194)
        lytBtns.addView(FormViews.createTextView(a, text = AppUtils.wrapBold(struct.name), textSize = w))
        lytBtns.addView(
            FormViews.createTextView(
                a, text = a.getString(2131952160) + ": " + PriceFormatter.formatPlain(struct.fee) + " " + currency,
                textSize = w
            )
        )
        if (struct.off > 0.0) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131953324) + ": " + PriceFormatter.formatPlain(struct.off) + " " + currency,
                    textSize = w
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            lytBtns.addView(FormViews.createTextView(a, text = struct.invoice_info, textSize = AppUtils.getDimension2(2131165194)))
        }
        val txtCostVal = FormViews.createTextView(a, text = "", textSize = w)
        lytBtns.addView(txtCostVal)
        val numberPicker = rowView.findViewById<MyNumberPicker>(2131362464)
        numberPicker.setUpWork1 { q: Double ->
            struct.count = q
            showCostRowTotal(struct, txtCostVal, a)
            struct.is_edited = true
        }
        numberPicker.setDownWork1 { q: Double ->
            struct.count = q
            showCostRowTotal(struct, txtCostVal, a)
            struct.is_edited = true
        }
        numberPicker.setNumber(struct.count)
        numberPicker.setExtra(struct.unit)
        showCostRowTotal(struct, txtCostVal, a)
        FormViews.alternateRowBackgrounds(a, lytBtns)
        // An id of 0 is passed because an existing entry means the popup skips loading a record.
        lytBtns.setOnClickListener { showObneTecPopup(a, rowView, struct, 0L) }
        if (addedView == null) {
            dragLayout.addDraggableView(rowView, rowView.findViewById<TextView>(2131362855))
        }
        refreshRowNumbers()
        AppUtils.applyFontToViews(rowView as ViewGroup)
        updateSum()
        lytBtns.setOnLongClickListener {
            confirmDelete(a) {
                dragLayout.removeView(rowView)
                struct.is_remove = true
                struct.is_edited = true
                refreshRowNumbers()
                addEmptyMessage()
                updateTotals()
                updateSum()
            }
            false
        }
        return rowView
    }

    /**
     * Product and sku rows. Return modes show the return price label with no currency. The
     * picker's unit switches to the sub unit when isSub is set. Tapping opens the return or
     * product popup with an empty key, so the entry is edited as it is, without reloading from the
     * database.
     */
    fun buildProductRow(a: SecureBaseActivity, addedView: View?, struct: ListStruct): View {
        if (dragLayout.childCount == 1 && dragLayout.getChildAt(0) is TextView) {
            dragLayout.removeAllViews()
        }
        val rowView = addedView ?: a.layoutInflater.inflate(2131558626, null)
        val lytBtns = rowView.findViewById<LinearLayout>(2131362318)
        lytBtns.removeAllViews()
        val w = AppUtils.getDimension2(2131165194)
        lytBtns.addView(FormViews.createTextView(a, text = AppUtils.wrapBold(struct.name), textSize = w))
        if (isReturn) {
            lytBtns.addView(
                FormViews.createTextView(a, text = a.getString(2131951926) + ": " + PriceFormatter.formatPlain(struct.fee), textSize = w)
            )
        } else if (isBuy) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131952002) + ": " + PriceFormatter.formatPlain(struct.fee) + " " + currency,
                    textSize = w
                )
            )
        } else {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131953885) + ": " + PriceFormatter.formatPlain(struct.fee) + " " + currency,
                    textSize = w
                )
            )
        }
        val off = discountAmount(struct)
        val tax = taxAmount(struct)
        val rowTotal = unitTotal(struct)
        if (off > 0.0) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131953324) + ": " + PriceFormatter.formatPlain(off) + " " + currency,
                    textSize = w
                )
            )
        }
        if (tax > 0.0) {
            lytBtns.addView(
                FormViews.createTextView(
                    a, text = a.getString(2131954144) + ": " + PriceFormatter.formatPlain(tax) + " " + currency,
                    textSize = w
                )
            )
        }
        if (struct.invoice_info.length > 0) {
            lytBtns.addView(FormViews.createTextView(a, text = struct.invoice_info, textSize = AppUtils.getDimension2(2131165194)))
        }
        val txtCostVal = FormViews.createTextView(a, text = "", textSize = w)
        lytBtns.addView(txtCostVal)
        val numberPicker = rowView.findViewById<MyNumberPicker>(2131362464)
        numberPicker.setUpWork1 { q: Double ->
            struct.count = q
            showRowTotal(rowTotal, struct, txtCostVal, a)
            struct.is_edited = true
        }
        numberPicker.setDownWork1 { q: Double ->
            struct.count = q
            showRowTotal(rowTotal, struct, txtCostVal, a)
            struct.is_edited = true
        }
        numberPicker.setNumber(struct.count)
        if (struct.isSub) {
            numberPicker.setExtra(struct.sub_unit)
        } else {
            numberPicker.setExtra(struct.unit)
        }
        showRowTotal(rowTotal, struct, txtCostVal, a)
        FormViews.alternateRowBackgrounds(a, lytBtns)
        lytBtns.setOnClickListener {
            if (isReturn) {
                showReturnItemPopup(a, rowView, struct, "")
            } else {
                showProductPopup(a, rowView, struct, "")
            }
        }
        if (addedView == null) {
            dragLayout.addDraggableView(rowView, rowView.findViewById<View>(2131362855))
        }
        lytBtns.setOnLongClickListener {
            confirmDelete(a) {
                dragLayout.removeView(rowView)
                struct.is_remove = true
                struct.is_edited = true
                updateSum()
                updateTotals()
                addEmptyMessage()
                refreshRowNumbers()
            }
            false
        }
        // This tag is what findRowByTag matches against when a barcode for an already listed item
        // is scanned.
        rowView.tag = if (struct.sku_id > 0L) "sku" + struct.sku_id else "product" + struct.product_id
        refreshRowNumbers()
        AppUtils.applyFontToViews(rowView as ViewGroup)
        return rowView
    }

    /**
     * With no entry, the popup loads the service's details as a new line with count 1. With an
     * entry, it edits that entry. In both cases tax is re-read from the service store, so a
     * changed service tax reaches the totals. The fixed-price field is hidden in buy modes.
     */
    fun showServicePopup(a: SecureBaseActivity, addedView: View?, struct: ListStruct?, id: Long) {
        if (dialog != null && dialog!!.isShowing) return

        val ourLayout = a.layoutInflater.inflate(2131558625, null)
        dialog = AppDialogs.createStyledDialog(a, ourLayout)
        val rowView = ourLayout.findViewById<LinearLayout>(2131362272)
        ourLayout.findViewById<TextView>(2131362772).text = a.getText(2131952801)
        if (!a.isFinishing) {
            dialog!!.show()
        }
        // a missing struct means a new row
        val isNew = struct == null
        val item = struct ?: ListStruct()
        if (isNew) {
            val dims = LedgerQueries.loadService(id)
            item.service_id = dims.id
            item.name = dims.name
            item.unit = dims.unit
            item.service_fix_price = dims.fixPrice
            item.fee = dims.price
            item.count = 1.0
            item.invoice_info = dims.invoiceInfo
        }
        item.tax = ServiceRepo.instance.getTax(item.service_id)

        val edtTitle = EditFieldView(a, parent = rowView, text = AppUtils.wrapBold(item.name), title = a.getString(2131953949))
        val edtCount = MyEditText(a, text = "" + item.count, hint = item.unit, inputType = MyEditText.decimalType)
        val edtServicePrice = MyEditText(
            a, text = "" + item.service_fix_price,
            hint = a.getString(2131952530) + " (" + currency + ")", inputType = MyEditText.decimalType
        )
        if (isBuy) edtServicePrice.visibility = View.GONE
        FormViews.addPair(a, rowView, edtServicePrice, edtCount)
        val edtFee = MyEditText(
            a, parent = rowView, text = "" + item.fee,
            hint = a.getString(2131953566) + " (" + currency + ")", inputType = MyEditText.decimalType
        )
        val edtOff = MyEditText(
            a, parent = rowView, text = "" + item.off,
            hint = a.getString(2131953324) + " (" + currency + ")", inputType = MyEditText.decimalType
        )
        val edtInfo = MyEditText(a, parent = rowView, text = "" + item.invoice_info, hint = a.getString(2131952911))
        edtTitle.createDotButton(2131952776, click = { ServiceRepo.instance.openDetail(a, item.service_id) })

        val txtCostVal = FormViews.createTextView(a, parent = rowView, text = "", colorRes = 2131099708, gravity = Gravity.CENTER)
        // Every edit of fee, discount or count redraws the popup's live total. The entry itself is
        // written only on save.
        edtFee.addWorkWatcher { showDiscountedTotal(edtFee, edtOff, item, edtCount, txtCostVal, a) }
        edtOff.addWorkWatcher { showDiscountedTotal(edtFee, edtOff, item, edtCount, txtCostVal, a) }
        edtCount.addWorkWatcher { showDiscountedTotal(edtFee, edtOff, item, edtCount, txtCostVal, a) }
        val w = AppUtils.getDimension2(2131165194)
        MyBtn(
            a, rowView,
            text = a.getString(if (isNew) 2131951788 else 2131953767),
            btnWork = { saveService(edtOff, edtFee, a, item, edtCount, edtServicePrice, edtInfo, isNew, addedView) }
        )
        showDiscountedTotal(edtFee, edtOff, item, edtCount, txtCostVal, a)
        AppUtils.applyFontToViews(ourLayout as ViewGroup)
    }

    /**
     * Rejects a discount larger than the fee. Otherwise it copies the fields into the entry. A new
     * entry is appended and drawn as a new row, while an existing one redraws its own row view.
     * The dialog is dismissed before the summary refresh.
     */
    private fun saveService(
        edtOff: MyEditText, edtFee: MyEditText, a: SecureBaseActivity, struct: ListStruct, edtCount: MyEditText,
        edtServicePrice: MyEditText, edtInfo: MyEditText, isNew: Boolean, addedView: View?
    ) {
        if (edtOff.double > edtFee.double) {
            AppDialogs.showTwoButtonDialog(a, a.getString(2131951912), a.getString(2131953327))
            edtOff.showErrorRes(2131952425)
            return
        }
        struct.count = edtCount.double
        struct.service_fix_price = edtServicePrice.double
        struct.fee = edtFee.double
        struct.off = edtOff.double
        struct.invoice_info = edtInfo.string
        struct.is_edited = true
        if (isNew) {
            listMaker.add(struct)
            buildServiceRow(a, null, struct)
        } else {
            buildServiceRow(a, addedView, struct)
        }
        dialog!!.dismiss()
        updateTotals()
    }

    /**
     * Per-unit net is fee − discount, taxed when tax is enabled, then multiplied by count. For
     * example, fee 100, discount 10, tax 9 and count 2 give (90 + 8.1) × 2 = 196.2. A total of 0
     * or below hides the label.
     */
    private fun showDiscountedTotal(
        edtFee: MyEditText, edtOff: MyEditText, struct: ListStruct, edtCount: MyEditText,
        txtCostVal: TextView, a: Activity
    ): Double {
        val net = AppUtils.sumPrecise(edtFee.double, -edtOff.double)
        val total = (if (isTaxEnabled() && struct.tax > 0.0) AppUtils.sumPrecise(net, struct.tax / 100 * net) else net) * edtCount.double
        if (total > 0.0) {
            txtCostVal.visibility = View.VISIBLE
            txtCostVal.text = Html.fromHtml(a.getString(2131953753) + " : " + PriceFormatter.formatPlain(total) + " " + currency)
        } else {
            txtCostVal.visibility = View.GONE
        }
        return total
    }

    /**
     * Like the service popup, but for an invoice-cost record. A new line loads its name, unit,
     * price and info with count 1. There is no tax and no live total.
     */
    fun showObneTecPopup(a: Activity, addedView: View?, struct: ListStruct?, invoice_cost_id: Long) {
        if (dialog != null && dialog!!.isShowing) return

        val ourLayout = a.layoutInflater.inflate(2131558625, null)
        dialog = AppDialogs.createStyledDialog(a, ourLayout)
        val rowView = ourLayout.findViewById<LinearLayout>(2131362272)
        ourLayout.findViewById<TextView>(2131362772).text = a.getText(2131952665)
        if (!a.isFinishing) {
            dialog!!.show()
        }
        val isAdd = struct == null
        val item = struct ?: ListStruct()
        if (isAdd) {
            val dims = LedgerQueries.loadObneTec(invoice_cost_id)
            item.invoice_cost_id = dims.id
            item.name = dims.name
            item.unit = dims.unit
            item.invoice_info = dims.invoiceInfo
            item.fee = dims.price
            item.count = 1.0
            item.invoice_info = dims.invoiceInfo
        }

        val edtTitle = EditFieldView(a, parent = rowView, text = AppUtils.wrapBold(item.name), title = a.getString(2131952156))
        val edtQty = MyEditText(a, parent = rowView, text = "" + item.count, hint = item.unit, inputType = MyEditText.decimalType)
        val edtFee = MyEditText(
            a, parent = rowView, text = "" + item.fee,
            hint = a.getString(2131952160) + " (" + currency + ")", inputType = MyEditText.decimalType
        )
        val edtOff = MyEditText(
            a, parent = rowView, text = "" + item.off,
            hint = a.getString(2131953324) + " (" + currency + ")", inputType = MyEditText.decimalType
        )
        val edtInfo = MyEditText(a, parent = rowView, text = "" + item.invoice_info, hint = a.getString(2131952911))
        edtTitle.createDotButton(2131952776, click = { ObneTecRepo.instance.openDetail(a, item.invoice_cost_id) })

        val w = AppUtils.getDimension2(2131165194)
        MyBtn(
            a, rowView,
            text = a.getString(if (isAdd) 2131951788 else 2131953767),
            btnWork = { saveObneTec(edtOff, edtFee, a, item, edtQty, edtInfo, isAdd, addedView) }
        )
        AppUtils.applyFontToViews(ourLayout as ViewGroup)
    }

    /**
     * Same validation and save flow as saveService, for cost rows.
     */
    private fun saveObneTec(
        edtOff: MyEditText, edtFee: MyEditText, a: Activity, struct: ListStruct, edtQty: MyEditText,
        edtInfo: MyEditText, isAdd: Boolean, addedView: View?
    ) {
        if (edtOff.double > edtFee.double) {
            AppDialogs.showTwoButtonDialog(a, a.getString(2131951912), a.getString(2131953327))
            edtOff.showErrorRes(2131952425)
            return
        }
        struct.count = edtQty.double
        struct.fee = edtFee.double
        struct.off = edtOff.double
        struct.invoice_info = edtInfo.string
        struct.is_edited = true
        if (isAdd) {
            listMaker.add(struct)
            buildCostRow(a, null, struct)
        } else {
            buildCostRow(a, addedView, struct)
        }
        updateTotals()
        dialog!!.dismiss()
    }

    /**
     * A non-null dialog_used_from_last_time skips the busy check and reuses that dialog and the
     * current popUpLayout. The caller must have emptied its body first. Without it, a fresh layout
     * and dialog are made, and the call returns early while another popup is showing.
     */
    fun showCustomPopup(a: SecureBaseActivity, addedView: View?, struct: ListStruct?, dialog_used_from_last_time: Dialog? = null) {
        if (dialog_used_from_last_time == null) {
            if (dialog != null && dialog!!.isShowing) return
        }
        if (dialog_used_from_last_time == null) {
            popUpLayout = a.layoutInflater.inflate(2131558625, null)
            dialog = AppDialogs.createStyledDialog(a, popUpLayout)
        } else {
            dialog = dialog_used_from_last_time
        }
        val rowView = popUpLayout.findViewById<LinearLayout>(2131362272)
        popUpLayout.findViewById<TextView>(2131362772).text = a.getText(2131952697)
        if (!a.isFinishing) {
            dialog!!.show()
        }
        val isAdd = struct == null
        val item = struct ?: ListStruct()

        val etName = MyEditText(a, parent = rowView, text = item.name, hint = a.getString(2131953185), maxLength = 200)
        val etCount = MyEditText(
            a, text = "" + item.count,
            hint = if (item.unit.length > 0) item.unit else a.getString(2131952168),
            inputType = MyEditText.decimalType
        )
        val etUnit = MyEditText(a, text = "" + item.unit, hint = a.getString(2131954208))
        FormViews.addPair(a, rowView, etUnit, etCount)

        val edtFee = MyEditText(
            a, text = "" + item.fee,
            hint = (if (isBuy) a.getString(2131952002) else a.getString(2131953885)) + " (" + currency + ")",
            inputType = MyEditText.decimalType
        )
        val etOff = MyEditText(
            a, text = "" + item.off,
            hint = a.getString(2131953324) + " (" + currency + ")",
            inputType = MyEditText.decimalType
        )
        FormViews.addPair(a, rowView, etOff, edtFee)
        val etInfo = MyEditText(a, parent = rowView, text = "" + item.invoice_info, hint = a.getString(2131952911))

        val txtCost = FormViews.createTextView(a, parent = rowView, text = "", colorRes = 2131099708, gravity = Gravity.CENTER)
        edtFee.addWorkWatcher { showCustomTotal(edtFee, etOff, etCount, txtCost, a) }
        etOff.addWorkWatcher { showCustomTotal(edtFee, etOff, etCount, txtCost, a) }
        etCount.addWorkWatcher { showCustomTotal(edtFee, etOff, etCount, txtCost, a) }

        val inner = LinearLayout(a)
        inner.orientation = LinearLayout.HORIZONTAL
        inner.gravity = Gravity.CENTER
        inner.setPadding(0, 20, 0, 20)
        rowView.addView(inner)
        val btnSaveAdd = MyBtn(
            a, inner,
            text = a.getString(if (isAdd) 2131951788 else 2131953767),
            btnWork = { saveCustomItem(etOff, edtFee, a, item, etName, etUnit, etCount, etInfo, isAdd, addedView, rowView) }
        )
        // saves this item and reopens an empty form in the same dialog
        inner.addView(
            MyBtn(
                a,
                btnType = MyBtn.getTypeGhost(),
                text = a.getString(2131951789),
                btnWork = {
                    if (etOff.double > edtFee.double) {
                        btnSaveAdd.callOnClick()
                    } else {
                        rowView.removeAllViews()
                        btnSaveAdd.callOnClick()
                        showCustomPopup(a, null, null, dialog)
                    }
                }
            ), 0
        )
        showCustomTotal(edtFee, etOff, etCount, txtCost, a)
        if (!a.isFinishing) {
            dialog!!.show()
        }
        AppUtils.applyFontToViews(popUpLayout as ViewGroup)
        etName.editText.requestFocus()
    }

    /**
     * Total is (fee − discount) × count, with no tax. A total of 0 or below hides the label.
     */
    private fun showCustomTotal(edtFee: MyEditText, etOff: MyEditText, etCount: MyEditText, txtCost: TextView, a: Activity) {
        val total = AppUtils.sumPrecise(edtFee.double, -etOff.double) * etCount.double
        if (total > 0.0) {
            txtCost.visibility = View.VISIBLE
            txtCost.text = Html.fromHtml(a.getString(2131953753) + " : " + PriceFormatter.formatPlain(total) + " " + currency)
        } else {
            txtCost.visibility = View.GONE
        }
    }

    /**
     * Custom lines always have their ids zeroed. The dialog is dismissed only while the form body
     * still has children, which is what lets the save-and-new button keep it open.
     */
    private fun saveCustomItem(
        etOff: MyEditText, edtFee: MyEditText, a: SecureBaseActivity, struct: ListStruct, etName: MyEditText,
        etUnit: MyEditText, etCount: MyEditText, etInfo: MyEditText, isAdd: Boolean, addedView: View?,
        rowView: LinearLayout
    ) {
        if (etOff.double > edtFee.double) {
            AppDialogs.showTwoButtonDialog(a, a.getString(2131951912), a.getString(2131953327))
            etOff.showErrorRes(2131952425)
            return
        }
        struct.name = etName.string
        struct.unit = etUnit.string
        struct.count = etCount.double
        struct.fee = edtFee.double
        struct.off = etOff.double
        struct.invoice_info = etInfo.string
        struct.product_id = 0L
        struct.sku_id = 0L
        struct.service_id = 0L
        struct.is_edited = true
        if (isAdd) {
            listMaker.add(struct)
            buildCustomRow(a, null, struct)
        } else {
            buildCustomRow(a, addedView, struct)
        }
        updateTotals()
        if (rowView.childCount > 0) {
            dialog!!.dismiss()
        }
    }

    /**
     * Edits the return line for one product or sku. A pending id loads its in/out record, which
     * sets the key, the fee and back_attach_id. Stock is shown per store through
     * showStockWithFormat. When several ids are queued, the count left is shown, along with a
     * button to add them all at once.
     */
    fun showReturnItemPopup(
        a: SecureBaseActivity, addedView: View?, struct: ListStruct?, product_sku_id: String,
        pending_id: Long = 0L, dialog_used_from_last_time: Dialog? = null
    ) {
        if (dialog_used_from_last_time == null) {
            if (dialog != null && dialog!!.isShowing) return
        }
        if (dialog_used_from_last_time == null) {
            popUpLayout = a.layoutInflater.inflate(2131558625, null)
            dialog = AppDialogs.createStyledDialog(a, popUpLayout)
        } else {
            dialog = dialog_used_from_last_time
        }
        val rowView = popUpLayout.findViewById<LinearLayout>(2131362272)
        popUpLayout.findViewById<TextView>(2131362772).text = a.getText(2131952697)
        if (!a.isFinishing) {
            dialog!!.show()
        }
        var key = product_sku_id
        val isNew = struct == null
        val item = struct ?: ListStruct()
        if (pending_id > 0L) {
            val dims = LedgerQueries.loadInOut(pending_id)
            key = if (dims.skuId > 0L) "sku" + dims.skuId else "product" + dims.productId
            item.fee = dims.price
            item.back_attach_id = pending_id
        }
        if (key.contains("sku")) {
            item.sku_id = Extensions.parseLongSafe(key.replace("sku", ""))
            if (isNew) {
                val cursor = SupermarketApp.database.rawQuery("SELECT * FROM sku WHERE sku_id = " + item.sku_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    item.sku_id = Extensions.getCursorLong(cursor, "sku_id")
                    item.product_id = Extensions.getCursorLong(cursor, "product_id")
                    item.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    val productDao = ProductDao.instance
                    item.name = productDao.getProductName(item.product_id) + " " + SkuRepo.instance.getName(item.sku_id)
                    item.unit = productDao.getUnit(item.product_id, a.getString(2131952168))
                    // The stored price is used only while fee is still 0, so a price taken from
                    // the in/out record is kept.
                    if (item.fee == 0.0) {
                        item.fee = Extensions.getCursorDouble(cursor, item.selectedPriceColumName)
                    }
                    item.count = 1.0
                    item.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
                    if (isBuy && ProductRules.isMarked(ProductRules.zeroBuyPriceKey(), item.product_id)) {
                        item.fee = 0.0
                    }
                }
                cursor.close()
            }
        } else if (key.contains("product")) {
            item.product_id = Extensions.parseLongSafe(key.replace("product", ""))
            if (isNew) {
                val cursor = SupermarketApp.database.rawQuery("SELECT * FROM product WHERE product_id = " + item.product_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    item.name = Extensions.getCursorString(cursor, "name")
                    item.haveSubProduct = Extensions.getCursorDouble(cursor, "zarib") != 0.0
                    item.unit = Extensions.getCursorString(cursor, "unit")
                    item.sub_unit = Extensions.getCursorString(cursor, "unit_sub")
                    if (item.unit.length == 0) {
                        item.unit = a.getString(2131952168)
                    }
                    item.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    if (item.fee == 0.0) {
                        item.fee = Extensions.getCursorDouble(cursor, item.selectedPriceColumName)
                    }
                    item.count = 1.0
                    item.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
                    if (isBuy && ProductRules.isMarked(ProductRules.zeroBuyPriceKey(), item.product_id)) {
                        item.fee = 0.0
                    }
                }
                cursor.close()
            }
        }
        val storeEnabled = PremiumManager.hasMultipleStores()
        val edtTitle = EditFieldView(a, parent = rowView, text = AppUtils.wrapBold(item.name), title = a.getString(2131953612))
        val edtQty = MyEditText(
            a, text = "" + item.count,
            hint = if (item.isSub) item.sub_unit else item.unit,
            inputType = MyEditText.decimalType
        )
        val edtStore = EditFieldView(a, title = a.getString(2131954079))
        FormViews.addPair(a, rowView, edtStore, edtQty)
        val edtPrice = MyEditText(
            a, parent = rowView, text = "" + item.fee,
            hint = a.getString(2131951926) + " (" + currency + ")", inputType = MyEditText.decimalType
        )
        if (isNew) {
            // A new line defaults to the store found by lastRowId("store"). The store picker below
            // can change it.
            item.store_id = database.DatabaseSetup.lastRowId("store")
        }
        if (!storeEnabled) {
            edtStore.visibility = View.GONE
        }
        showStockWithFormat(storeEnabled, edtStore, item, a, edtTitle)
        edtStore.setOnClickListener {
            val tag = if (item.sku_id > 0L) "sku" + item.sku_id else "product" + item.product_id
            // The store list is filtered by the item's key, and each pick re-reads the stock for
            // the chosen store.
            ActivitySelectList.launch(a, "store", filter = tag, onSelect = { id ->
                item.store_id = id
                showStockWithFormat(storeEnabled, edtStore, item, a, edtTitle)
            })
        }
        if (item.haveSubProduct) {
            val subText = edtTitle.addButton(a.getString(2131952070), 2131952742) { v ->
                toggleReturnSubUnit(item, edtPrice, edtQty, a, v)
            }.findViewById<TextView>(2131362725)
            if (item.isSub && subText != null) {
                subText.text = a.getString(2131952069)
            }
        }
        val txtCostVal = FormViews.createTextView(a, parent = rowView, text = "", colorRes = 2131099708, gravity = Gravity.CENTER)
        edtPrice.addWorkWatcher { showSimpleTotal(edtPrice, edtQty, txtCostVal, a) }
        edtQty.addWorkWatcher { showSimpleTotal(edtPrice, edtQty, txtCostVal, a) }

        val hl = LinearLayout(a)
        hl.orientation = LinearLayout.HORIZONTAL
        hl.gravity = Gravity.CENTER
        hl.setPadding(0, 20, 0, 20)
        rowView.addView(hl)
        MyBtn(
            a, hl,
            text = a.getString(if (isNew) 2131951775 else 2131953767),
            btnWork = { saveReturnItem(item, pending_id, edtQty, edtPrice, isNew, a, addedView, key, rowView) }
        )
        // The label holds the number of queued ids and shows only when more than one is waiting.
        val txtMultiCount = FormViews.createTextView(a, parent = rowView, text = "", colorRes = 2131100470, gravity = Gravity.CENTER)
        txtMultiCount.text = "" + pendingIds.size
        if (pendingIds.size <= 1) {
            txtMultiCount.visibility = View.GONE
        } else {
            hl.addView(
                MyBtn(
                    a,
                    btnType = MyBtn.getTypeGhost(),
                    text = a.getString(2131951724),
                    btnWork = { addAllPending() }
                ), 0
            )
        }
        edtQty.editText.requestFocus()
        showSimpleTotal(edtPrice, edtQty, txtCostVal, a)
        AppUtils.applyFontToViews(popUpLayout as ViewGroup)
    }

    /**
     * Writes the quantity and price into the entry and draws or redraws its row. It then drops the
     * finished key from the queue. If more keys remain, the same dialog is emptied and reopened
     * for the next one, and otherwise it is dismissed. A popup opened from a pending id was given
     * an empty key, so nothing matches and nothing is removed.
     */
    private fun saveReturnItem(
        struct: ListStruct, pending_id: Long, edtQty: MyEditText, edtPrice: MyEditText, isNew: Boolean,
        a: SecureBaseActivity, addedView: View?, product_sku_id: String, rowView: LinearLayout
    ) {
        // The pending id is recorded only in return mode, and only when there is one.
        if (isReturn && pending_id > 0L) {
            struct.back_attach_id = pending_id
        }
        struct.count = edtQty.double
        struct.fee = edtPrice.double
        struct.is_edited = true
        if (isNew) {
            listMaker.add(struct)
            buildProductRow(a, null, struct)
        } else {
            buildProductRow(a, addedView, struct)
        }
        // this id is done; open the next pending one in the same dialog
        pendingIds.remove(product_sku_id)
        if (pendingIds.size > 0) {
            rowView.removeAllViews()
            showReturnItemPopup(a, null, null, pendingIds[0], 0L, dialog)
        } else {
            dialog!!.dismiss()
        }
    }

    /**
     * Adds every queued key as a row with its stored price and count 1, with no more popups. That
     * includes the key of the form currently open, whose unsaved edits are dropped when the dialog
     * closes.
     */
    private fun addAllPending() {
        for (rowProductSkuId in pendingIds) {
            addProductRow(rowProductSkuId)
        }
        pendingIds.clear()
        dialog!!.dismiss()
    }

    /**
     * Total is price × quantity, with no discount or tax. The summary is refreshed on every
     * keystroke as well.
     */
    private fun showSimpleTotal(edtPrice: MyEditText, edtQty: MyEditText, txtCostVal: TextView, a: Activity): Double {
        val cost = edtPrice.double * edtQty.double
        if (cost > 0.0) {
            txtCostVal.visibility = View.VISIBLE
            txtCostVal.text = Html.fromHtml(a.getString(2131953753) + " : " + PriceFormatter.formatPlain(cost) + " " + currency)
        } else {
            txtCostVal.visibility = View.GONE
        }
        updateTotals()
        return cost
    }

    /**
     * Shows the chosen store's name when several stores are enabled. Stock is omitted for products
     * marked under hiddenInfoKey. For a sku the text is the label, the amount and the unit. The
     * stock line goes under the store field when stores are enabled, and under the title
     * otherwise.
     */
    private fun showStockWithFormat(
        storeEnabled: Boolean, edtStore: EditFieldView, struct: ListStruct, a: Activity, edtTitle: EditFieldView
    ) {
        if (storeEnabled) {
            edtStore.applyText(StoreTable.instance.getStoreName(struct.store_id))
        }
        // these products show no stock
        if (ProductRules.isMarked(ProductRules.hiddenInfoKey(), struct.product_id)) {
            return
        }
        var strSummary = a.getString(2131952893) + ": "
        if (struct.sku_id > 0L) {
            val out = InventoryDao.instance.getSkuTotal(struct.sku_id, struct.store_id)
            strSummary = strSummary + PriceFormatter.format2(out) + " " + struct.unit
        } else if (struct.product_id > 0L) {
            val out = InventoryDao.instance.getProductTotals(struct.product_id, struct.store_id)
            // The stock text comes entirely from formatQuantity, which replaces the label prefix with
            // both unit counts and the zarib.
            strSummary = ReportBuilder.formatQuantity(
                out.first.toDouble(), out.second.toDouble(), struct.unit, struct.sub_unit,
                ProductDao.instance.getZarib(struct.product_id)
            )
        }
        if (storeEnabled) {
            edtStore.setSubText(AppUtils.wrapSmallFont(strSummary))
        } else {
            edtTitle.setSubText(AppUtils.wrapSmallFont(strSummary))
        }
    }

    /**
     * Same as showStockWithFormat, except that a product's stock is the main-unit amount plus,
     * only when the product has a sub unit, the sub-unit amount with its unit name.
     */
    private fun showStock(
        storeEnabled: Boolean, edtStore: EditFieldView, struct: ListStruct, a: Activity, edtTitle: EditFieldView
    ) {
        if (storeEnabled) {
            edtStore.applyText(StoreTable.instance.getStoreName(struct.store_id))
        }
        // these products show no stock
        if (ProductRules.isMarked(ProductRules.hiddenInfoKey(), struct.product_id)) {
            return
        }
        var strSummary = a.getString(2131952893) + ": "
        if (struct.sku_id > 0L) {
            val out = InventoryDao.instance.getSkuTotal(struct.sku_id, struct.store_id)
            strSummary = strSummary + PriceFormatter.format2(out) + " " + struct.unit
        } else if (struct.product_id > 0L) {
            val out = InventoryDao.instance.getProductTotals(struct.product_id, struct.store_id)
            strSummary = strSummary + PriceFormatter.format2(out.first) + " " + struct.unit
            if (struct.haveSubProduct) {
                strSummary = strSummary + " " + a.getString(2131951869) + " " + PriceFormatter.formatPlain(out.second) + " " + struct.sub_unit
            }
        }
        if (storeEnabled) {
            edtStore.setSubText(AppUtils.wrapSmallFont(strSummary))
        } else {
            edtTitle.setSubText(AppUtils.wrapSmallFont(strSummary))
        }
    }

    /**
     * Flips between the main and sub unit. The fee is reloaded from the matching buy or sell
     * column of the product, and the quantity hint changes to the matching unit name. Products
     * marked under hiddenInfoKey get an empty price field. The button's own label, found through
     * view, is swapped to match.
     */
    private fun toggleReturnSubUnit(struct: ListStruct, edtPrice: MyEditText, edtQty: MyEditText, a: Activity, view: View?) {
        val subText: TextView? = view?.findViewById(2131362725)
        struct.isSub = !struct.isSub
        struct.is_edited = true
        if (struct.isSub) {
            struct.selectedPriceColumName = if (isBuy) "buy_price_sub" else "sell_price_sub"
            struct.fee = ProductDao.instance.getColumnValue(struct.selectedPriceColumName, struct.product_id)
            edtPrice.setText(struct.fee)
            edtQty.setHintDescByAnim(struct.sub_unit)
            if (subText != null) {
                subText.text = a.getString(2131952069)
            }
        } else {
            struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
            struct.fee = ProductDao.instance.getColumnValue(struct.selectedPriceColumName, struct.product_id)
            edtPrice.setText(struct.fee)
            edtQty.setHintDescByAnim(struct.unit)
            if (subText != null) {
                subText.text = a.getString(2131952070)
            }
        }
        if (ProductRules.isMarked(ProductRules.hiddenInfoKey(), struct.product_id)) {
            edtPrice.setText("")
        }
    }

    /**
     * Adds or edits a product or sku line. The key "product<id>" or "sku<id>" decides what is
     * loaded for a new line, and an existing entry is edited as it is. Queued keys are handled the
     * same way as in the return popup.
     */
    fun showProductPopup(
        a: SecureBaseActivity, addedView: View?, struct: ListStruct?, product_sku_id: String,
        dialog_used_from_last_time: Dialog? = null
    ) {
        if (dialog_used_from_last_time == null) {
            if (dialog != null && dialog!!.isShowing) return
        }
        if (dialog_used_from_last_time == null) {
            popUpLayout = a.layoutInflater.inflate(2131558625, null)
            dialog = AppDialogs.createStyledDialog(a, popUpLayout)
        } else {
            dialog = dialog_used_from_last_time
        }
        val rowView = popUpLayout.findViewById<LinearLayout>(2131362272)
        popUpLayout.findViewById<TextView>(2131362772).text = a.getText(2131952697)
        if (!a.isFinishing) {
            dialog!!.show()
        }
        val isNew = struct == null
        val item: ListStruct
        // The ids are taken from the key once here, and again below with parseLongSafe. The second
        // pass also reaches existing entries when a key is passed.
        if (struct == null) {
            item = ListStruct()
            if (product_sku_id.contains("product")) {
                item.product_id = product_sku_id.replace("product", "").toLong()
            }
            if (product_sku_id.contains("sku")) {
                item.sku_id = product_sku_id.replace("sku", "").toLong()
            }
        } else {
            item = struct
        }
        if (product_sku_id.contains("sku")) {
            item.sku_id = Extensions.parseLongSafe(product_sku_id.replace("sku", ""))
            if (isNew) {
                val cursor = SupermarketApp.database.rawQuery("SELECT * FROM sku WHERE sku_id = " + item.sku_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    item.product_id = Extensions.getCursorLong(cursor, "product_id")
                    val productDao = ProductDao.instance
                    item.name = productDao.getProductName(item.product_id) + " " + SkuRepo.instance.getName(item.sku_id)
                    item.unit = productDao.getUnit(item.product_id, a.getString(2131952168))
                    item.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    item.fee = Extensions.getCursorDouble(cursor, item.selectedPriceColumName)
                    item.count = 1.0
                    item.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
                }
                cursor.close()
            }
        } else if (product_sku_id.contains("product")) {
            item.product_id = Extensions.parseLongSafe(product_sku_id.replace("product", ""))
            if (isNew) {
                val cursor = SupermarketApp.database.rawQuery("SELECT * FROM product WHERE product_id = " + item.product_id + " LIMIT 1", null)
                if (cursor.moveToFirst()) {
                    item.name = Extensions.getCursorString(cursor, "name")
                    item.haveSubProduct = Extensions.getCursorDouble(cursor, "zarib") != 0.0
                    item.unit = Extensions.getCursorString(cursor, "unit")
                    item.sub_unit = Extensions.getCursorString(cursor, "unit_sub")
                    if (item.unit.length == 0) {
                        item.unit = a.getString(2131952168)
                    }
                    item.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                    item.fee = Extensions.getCursorDouble(cursor, item.selectedPriceColumName)
                    item.count = 1.0
                    item.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
                }
                cursor.close()
            }
        }
        // Tax is always re-read from the product, so the live total follows the current product
        // tax.
        item.tax = ProductDao.instance.getTax(item.product_id)
        val storeEnabled = PremiumManager.hasMultipleStores()
        val edtTitle = EditFieldView(a, parent = rowView, text = AppUtils.wrapBold(item.name), title = a.getString(2131953612))
        val edtQty = MyEditText(
            a, text = "" + item.count,
            hint = if (item.isSub) item.sub_unit else item.unit,
            inputType = MyEditText.decimalType
        )
        val edtStore = EditFieldView(a, title = a.getString(2131954079))
        FormViews.addPair(a, rowView, edtStore, edtQty)
        val edtPrice = MyEditText(a, text = "" + item.fee, inputType = MyEditText.decimalType)
        // In buy modes, products marked under the zero-buy-price rule start with an empty price
        // field, so the user has to type one.
        if (isBuy && ProductRules.isMarked(ProductRules.zeroBuyPriceKey(), item.product_id)) {
            edtPrice.setText("")
        }
        setPriceHint(item, edtPrice, a)
        // Sell modes get a button that switches between the first and second sell price columns.
        if (!isBuy) {
            edtPrice.createBtn(2131952742, listener = { switchSellPrice(item, edtPrice, a) })
        }
        // The button starts hidden. The watcher below compares the typed price with the value
        // stored in the currently selected column of the sku or product, and shows the button only
        // while the two differ.
        val btnSavePrice = edtPrice.createBtn(2131952758, listener = { v -> savePriceToProduct(a, item, edtPrice, v) })
        btnSavePrice.visibility = View.GONE
        // the save-price button shows while the typed price differs from the stored one
        edtPrice.addWorkWatcher {
            val typed = edtPrice.double
            val stored = if (item.sku_id > 0L) {
                SkuRepo.instance.getPriceByColumn(item.selectedPriceColumName, item.sku_id)
            } else {
                ProductDao.instance.getColumnValue(item.selectedPriceColumName, item.product_id)
            }
            btnSavePrice.visibility = if (stored == typed) View.GONE else View.VISIBLE
        }
        // The expiry date is written to the entry as soon as it is picked, not on save. The field
        // is hidden below outside buy modes.
        val expireData = MyDateView(
            a,
            title = a.getString(2131952470),
            type = MyDateView.getTypeGregorian(),
            showClearButton = false,
            work = { date: String, time: String, type: Int ->
                item.expire_date = date
                item.expire_date_type = type
            }
        )
        expireData.bg_color = a.getColorOf(2131099712)
        FormViews.addPair(a, rowView, expireData, edtPrice)
        expireData.invalidate()
        val edtOff = MyEditText(
            a, text = "" + item.off,
            hint = a.getString(2131953324) + " (" + currency + ")",
            inputType = MyEditText.decimalType
        )
        val edtOfPercent = MyEditText(
            a, text = "" + item.off_percent,
            hint = a.getString(2131953330),
            inputType = MyEditText.decimalType
        )
        FormViews.addPair(a, rowView, edtOfPercent, edtOff)
        FormViews.createTextView(a, parent = rowView, text = a.getString(2131953329), colorRes = 2131100470)
        val edtExtraText = MyEditText(a, parent = rowView, text = "" + item.invoice_info, hint = a.getString(2131952911))
        // New lines default to the store found by lastRowId("store"), like the return popup.
        if (isNew) {
            item.store_id = database.DatabaseSetup.lastRowId("store")
        }
        if (!storeEnabled) {
            edtStore.visibility = View.GONE
        }
        showStock(storeEnabled, edtStore, item, a, edtTitle)
        edtStore.setOnClickListener {
            val tag = if (item.sku_id > 0L) "sku" + item.sku_id else "product" + item.product_id
            ActivitySelectList.launch(a, "store", filter = tag, onSelect = { id ->
                item.store_id = id
                showStock(storeEnabled, edtStore, item, a, edtTitle)
            })
        }
        // The sub-unit toggle appears only for products whose conversion factor is non-zero. Its
        // label starts in the sub state when the entry is already using the sub unit.
        if (item.haveSubProduct) {
            val subText = edtTitle.addButton(a.getString(2131952070), 2131952742) {
                toggleSubUnit(item, edtPrice, edtQty, a)
            }.findViewById<TextView>(2131362725)
            if (item.isSub && subText != null) {
                subText.text = a.getString(2131952069)
            }
        }
        edtTitle.createDotButton(2131952776, click = { openProductEditor(item, a) })
        val txtCostVal = FormViews.createTextView(a, parent = rowView, text = "", colorRes = 2131099708, gravity = Gravity.CENTER)
        edtPrice.addWorkWatcher { showProductTotal(edtOff, edtOfPercent, edtPrice, item, edtQty, txtCostVal, a) }
        edtOff.addWorkWatcher { showProductTotal(edtOff, edtOfPercent, edtPrice, item, edtQty, txtCostVal, a) }
        edtOfPercent.addWorkWatcher { showProductTotal(edtOff, edtOfPercent, edtPrice, item, edtQty, txtCostVal, a) }
        edtQty.addWorkWatcher { showProductTotal(edtOff, edtOfPercent, edtPrice, item, edtQty, txtCostVal, a) }
        if (!isBuy) {
            expireData.visibility = View.GONE
        }
        val hl = LinearLayout(a)
        hl.orientation = LinearLayout.HORIZONTAL
        hl.gravity = Gravity.CENTER
        hl.setPadding(0, 20, 0, 20)
        rowView.addView(hl)
        MyBtn(
            a, hl,
            text = a.getString(if (isNew) 2131951775 else 2131953767),
            btnWork = {
                saveProduct(edtOff, edtOfPercent, a, edtPrice, item, edtQty, edtExtraText, isNew, addedView, product_sku_id, rowView)
            }
        )
        val txtMultiCount = FormViews.createTextView(a, parent = rowView, text = "", colorRes = 2131100470, gravity = Gravity.CENTER)
        txtMultiCount.text = "" + pendingIds.size
        if (pendingIds.size <= 1) {
            txtMultiCount.visibility = View.GONE
        } else {
            hl.addView(
                MyBtn(
                    a,
                    btnType = MyBtn.getTypeGhost(),
                    text = a.getString(2131951724),
                    btnWork = { addAllPending() }
                ), 0
            )
        }
        edtQty.editText.requestFocus()
        showProductTotal(edtOff, edtOfPercent, edtPrice, item, edtQty, txtCostVal, a)
        AppUtils.applyFontToViews(popUpLayout as ViewGroup)
    }

    /**
     * Checks, in order: discount and percent are not both filled, the discount is not above the
     * price, and the percent is not above 100. The first failure shows a dialog, marks the field
     * and saves nothing. The first check looks at text length, so any non-empty text counts as
     * filled, even zero.
     */
    private fun saveProduct(
        edtOff: MyEditText, edtOfPercent: MyEditText, a: SecureBaseActivity, edtPrice: MyEditText, struct: ListStruct,
        edtQty: MyEditText, edtExtraText: MyEditText, isNew: Boolean, addedView: View?, product_sku_id: String,
        rowView: LinearLayout
    ) {
        // only one of discount and discount percent may be filled
        if (edtOff.string.length > 0 && edtOfPercent.string.length > 0) {
            AppDialogs.showTwoButtonDialog(a, a.getString(2131951912), a.getString(2131953331))
            edtOff.showErrorRes(2131952425)
            edtOfPercent.showErrorRes(2131952425)
            return
        }
        if (edtOff.double > edtPrice.double) {
            AppDialogs.showTwoButtonDialog(a, a.getString(2131951912), a.getString(2131953327))
            edtOff.showErrorRes(2131952425)
            return
        }
        if (edtOfPercent.double > 100.0) {
            AppDialogs.showTwoButtonDialog(a, a.getString(2131951912), a.getString(2131953332))
            edtOfPercent.showErrorRes(2131952425)
            return
        }
        struct.count = edtQty.double
        struct.fee = edtPrice.double
        struct.off = edtOff.double
        struct.off_percent = edtOfPercent.double
        struct.invoice_info = edtExtraText.string
        struct.is_edited = true
        // A new entry is appended and drawn as a new row. An edited one redraws its own row view.
        if (isNew) {
            listMaker.add(struct)
            buildProductRow(a, null, struct)
        } else {
            buildProductRow(a, addedView, struct)
        }
        // this id is done; open the next pending one in the same dialog
        pendingIds.remove(product_sku_id)
        // The same dialog is reused, with its body emptied first, so the next queued product opens
        // without a new window. The summary is refreshed last, whichever branch ran.
        if (pendingIds.size > 0) {
            rowView.removeAllViews()
            showProductPopup(a, null, null, pendingIds[0], dialog)
        } else {
            dialog!!.dismiss()
        }
        updateTotals()
    }

    /**
     * A percent above 0 wins over the fixed discount. For example, price 200 and 10% give a
     * discount of 20 and a net of 180. A tax of 9 adds 16.2, and quantity 3 then gives 588.6.
     */
    private fun showProductTotal(
        edtOff: MyEditText, edtOfPercent: MyEditText, edtPrice: MyEditText, struct: ListStruct,
        edtQty: MyEditText, txtCostVal: TextView, a: Activity
    ): Double {
        val off = edtOff.double
        val discount = if (edtOfPercent.double > 0.0) edtOfPercent.double / 100 * edtPrice.double else off
        val net = AppUtils.sumPrecise(edtPrice.double, -discount)
        val total = (if (isTaxEnabled() && struct.tax > 0.0) AppUtils.sumPrecise(net, struct.tax / 100 * net) else net) * edtQty.double
        if (total > 0.0) {
            txtCostVal.visibility = View.VISIBLE
            txtCostVal.text = Html.fromHtml(a.getString(2131953753) + " : " + PriceFormatter.formatPlain(total) + " " + currency)
        } else {
            txtCostVal.visibility = View.GONE
        }
        return total
    }

    /**
     * Same switch as toggleReturnSubUnit, without a label to update. It also refreshes the price
     * hint for the new column.
     */
    private fun toggleSubUnit(struct: ListStruct, edtPrice: MyEditText, edtQty: MyEditText, a: SecureBaseActivity) {
        struct.isSub = !struct.isSub
        struct.is_edited = true
        if (struct.isSub) {
            struct.selectedPriceColumName = if (isBuy) "buy_price_sub" else "sell_price_sub"
            struct.fee = ProductDao.instance.getColumnValue(struct.selectedPriceColumName, struct.product_id)
            edtPrice.setText(struct.fee)
            edtQty.setHintDescByAnim(struct.sub_unit)
        } else {
            struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
            struct.fee = ProductDao.instance.getColumnValue(struct.selectedPriceColumName, struct.product_id)
            edtPrice.setText(struct.fee)
            edtQty.setHintDescByAnim(struct.unit)
        }
        if (ProductRules.isMarked(ProductRules.hiddenInfoKey(), struct.product_id)) {
            edtPrice.setText("")
        }
        setPriceHint(struct, edtPrice, a)
    }

    /**
     * A sku opens the sku detail, and anything else opens the product view.
     */
    private fun openProductEditor(struct: ListStruct, a: SecureBaseActivity) {
        if (struct.sku_id > 0L) {
            SkuRepo.instance.openDetail(a, struct.sku_id)
        } else {
            ProductDao.instance.openProductView(a, struct.product_id)
        }
    }

    /**
     * Writes the typed price into the column currently selected on the entry, which may be a sub
     * or second sell price. It then hides the button until the price changes again.
     */
    private fun savePriceToProduct(a: SecureBaseActivity, struct: ListStruct, edtPrice: MyEditText, view: View) {
        view.visibility = View.GONE
        AppUtils.showMessage(a, 2131953574)
        if (struct.sku_id > 0L) {
            SkuRepo.instance.setPrice(struct.sku_id, struct.selectedPriceColumName, edtPrice.double)
        } else {
            ProductDao.instance.updatePrice(struct.product_id, struct.selectedPriceColumName, edtPrice.double)
        }
    }

    /**
     * Cycles between two sell-price columns: sell_price_sub and sell_price_sub2 while on the sub
     * unit, sell_price and sell_price2 otherwise. Only the field text and the column change here,
     * and the entry's fee is updated when saveProduct reads the field.
     */
    private fun switchSellPrice(struct: ListStruct, edtPrice: MyEditText, a: SecureBaseActivity) {
        val productDao = ProductDao.instance
        if (struct.isSub) {
            if (struct.selectedPriceColumName == "sell_price_sub2") {
                struct.selectedPriceColumName = "sell_price_sub"
                edtPrice.setText(productDao.getSellPriceSub(struct.product_id))
            } else {
                struct.selectedPriceColumName = "sell_price_sub2"
                edtPrice.setText(productDao.getSellPriceSub2(struct.product_id))
            }
        } else if (struct.selectedPriceColumName == "sell_price2") {
            struct.selectedPriceColumName = "sell_price"
            if (struct.sku_id > 0L) {
                edtPrice.setText(SkuRepo.instance.getSellPrice(struct.sku_id))
            } else {
                edtPrice.setText(productDao.getSellPrice(struct.product_id))
            }
        } else {
            struct.selectedPriceColumName = "sell_price2"
            if (struct.sku_id > 0L) {
                edtPrice.setText(SkuRepo.instance.getSellPrice2(struct.sku_id))
            } else {
                edtPrice.setText(productDao.getSellPrice2(struct.product_id))
            }
        }
        setPriceHint(struct, edtPrice, a)
    }

    /**
     * Labels the price field after the selected column. An unknown column leaves the hint as it
     * was.
     */
    private fun setPriceHint(struct: ListStruct, edtPrice: MyEditText, a: SecureBaseActivity) {
        when (struct.selectedPriceColumName) {
            "sell_price_sub" -> edtPrice.setHintDesc(a.getString(2131953888) + " (" + currency + ")")
            "buy_price" -> edtPrice.setHintDesc(a.getString(2131952002) + " (" + currency + ")")
            "sell_price" -> edtPrice.setHintDesc(a.getString(2131953885) + " (" + currency + ")")
            "sell_price2" -> edtPrice.setHintDesc(a.getString(2131953886) + " (" + currency + ")")
            "sell_price_sub2" -> edtPrice.setHintDesc(a.getString(2131953889) + " (" + currency + ")")
            "buy_price_sub" -> edtPrice.setHintDesc(a.getString(2131952004) + " (" + currency + ")")
            else -> {}
        }
    }

    /**
     * The mode values are private and reached through these functions. The constructor compares
     * its mode argument with them.
     */
    companion object {
        private const val MODE_BUY = 1
        private const val MODE_SELL = 2
        private const val MODE_RETURN_BUY = 4
        private const val MODE_RETURN_SELL = 5
        private const val MODE_OTHER = 6
        fun returnBuyMode() = MODE_RETURN_BUY
        fun returnSellMode() = MODE_RETURN_SELL
        fun buyMode() = MODE_BUY
        fun otherMode() = MODE_OTHER
        fun sellMode() = MODE_SELL
    }
}
