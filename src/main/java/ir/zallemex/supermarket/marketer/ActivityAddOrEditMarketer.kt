/*
 * Builds a form for creating a marketer or editing an existing one: personal text fields, plus
 * admin, create, view and edit permission sections, all built in code inside lytAll. The
 * marketer_id intent extra picks the mode. When it is above zero, the username is locked and a
 * readMarketer request is posted. fillMarketerFields and setPermissions then copy the stored text
 * and permission numbers into the widgets. Saving checks the name, username and password, then
 * posts updateMarketer with the field texts and the JSON built by getPermissionsJson, whose keys
 * match those setPermissions reads. Replies are compared as plain strings, and a failed load
 * closes the screen while a failed save keeps it open.
 */
package ir.zallemex.supermarket.marketer

import app.account.AccountManager
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import kotlin.text.Regex
import network.JsonPostRequest
import org.json.JSONObject
import app.marketer.PermissionManager
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.my_selector.MySelector
import widgets.ExpandableSection

/**
 * Every selector, section and text field is a lateinit property assigned in onCreate. Any method
 * that touches them, including the Volley callbacks, setPermissions and getPermissionsJson, only
 * works after onCreate has finished.
 */
class ActivityAddOrEditMarketer : SecureBaseActivity() {

    /**
     * Two-item selector whose choice also shows or hides the three permission sections through the
     * callbacks added in onCreate. getPermissionsJson writes it first and setPermissions applies
     * it last.
     */
    lateinit var admin: MySelector

    /**
     * Create-section selectors each hold no and yes from setYesNoItems. Each one is read in
     * setPermissions and written in getPermissionsJson under its own PermissionManager key, so
     * adding a selector means adding it in both places.
     */
    lateinit var addPerson: MySelector

    lateinit var addSell: MySelector
    lateinit var addBuy: MySelector
    lateinit var addPay: MySelector
    lateinit var addRecive: MySelector
    lateinit var addCheque: MySelector

    lateinit var addProduct: MySelector
    lateinit var addInput: MySelector
    lateinit var addOutput: MySelector
    lateinit var addStore: MySelector

    /**
     * Kept as its own group only in layout; it is handled like every other create selector.
     */
    lateinit var addService: MySelector

    lateinit var addFund: MySelector
    lateinit var addAcc: MySelector
    lateinit var addDeposit: MySelector
    lateinit var addWithdrawal: MySelector
    lateinit var addCost: MySelector

    lateinit var addBackBuy: MySelector
    lateinit var addBackSell: MySelector
    lateinit var addOrder: MySelector

    /**
     * The three permission sections are kept as fields, unlike the personal and admin sections,
     * because showPermissionViews and hidePermissionViews change their visibility.
     */
    lateinit var addPermissionExpand: ExpandableSection

    //view
    lateinit var viewPerson: MySelector

    /**
     * View-section selectors get none, view and full access from setViewOptionItems. Their keys in
     * setPermissions and getPermissionsJson must stay in step, just as in the create section.
     */
    lateinit var viewSell: MySelector
    lateinit var viewBuy: MySelector
    lateinit var viewPay: MySelector
    lateinit var viewRecive: MySelector
    lateinit var viewCheque: MySelector

    lateinit var viewProduct: MySelector
    lateinit var viewBuyPrice: MySelector
    lateinit var viewInventory: MySelector
    lateinit var viewInput: MySelector
    lateinit var viewOutput: MySelector
    lateinit var viewStore: MySelector

    lateinit var viewService: MySelector

    lateinit var viewFund: MySelector
    lateinit var viewAcc: MySelector
    lateinit var viewDeposit: MySelector
    lateinit var viewWithdrawal: MySelector
    lateinit var viewCost: MySelector

    lateinit var viewBackBuy: MySelector
    lateinit var viewBackSell: MySelector
    lateinit var viewOrder: MySelector

    /**
     * The one view-section selector that holds yes and no from setYesNoItemsReport instead of the
     * three-level list.
     */
    lateinit var viewReportPart: MySelector

    lateinit var viewPermissionExpand: ExpandableSection


    /**
     * Edit-section selectors get the same three items as the view section, through
     * setEditOptionItems.
     */
    lateinit var editPerson: MySelector

    lateinit var editSell: MySelector
    lateinit var editBuy: MySelector
    lateinit var editPay: MySelector
    lateinit var editRecive: MySelector
    lateinit var editCheque: MySelector

    lateinit var editProduct: MySelector
    lateinit var editInput: MySelector
    lateinit var editOutput: MySelector
    lateinit var editStore: MySelector

    lateinit var editService: MySelector

    lateinit var editFund: MySelector
    lateinit var editAcc: MySelector
    lateinit var editDeposit: MySelector
    lateinit var editWithdrawal: MySelector
    lateinit var editCost: MySelector

    lateinit var editBackBuy: MySelector
    lateinit var editBackSell: MySelector
    lateinit var editOrder: MySelector

    lateinit var editPermissionExpand: ExpandableSection

    /**
     * saveMarketer checks the name, username and password fields before posting. edtPhone and
     * edtInfo are posted as typed, with no check.
     */
    lateinit var edtName: MyEditText
    lateinit var edtPhone: MyEditText
    lateinit var edtInfo: MyEditText
    lateinit var edtUserName: MyEditText
    lateinit var edtPass: MyEditText

    /**
     * Root column that every section and button is added to. loadMarketer hides it while
     * readMarketer is in flight, and fillMarketerFields shows it again on success.
     */
    lateinit var lytAll: LinearLayout

    /**
     * Both requests go to this one endpoint. The action parameter chooses between readMarketer and
     * updateMarketer.
     */
    private val url: String = "https://www.shop-backend.example/app/supermarket/actions.php"

    /**
     * Id read from the intent, or 0 when the extra is missing. Both requests send it as
     * marketer_id, so a new marketer is saved with 0 under the same updateMarketer action. The
     * private setter stops other classes from changing it after onCreate.
     */
    var marketerId = 0L
        private set

    /**
     * Widgets are created in display order, because each constructor call adds to the parent it is
     * given: personal fields, guide button, admin, create, view, edit. The save listener and the
     * load come last, once every lateinit field is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_marketer)
        lytAll = findViewById(R.id.lyt_info)

        disableRefresh()

        // getLongExtra returns 0 when the extra is missing, which selects add mode. Any id above
        // 0, for example 42, selects edit mode, and a negative id is treated like 0.
        marketerId = intent.getLongExtra("marketer_id", 0)
        setLocked(marketerId > 0)

        // The header text follows isLocked, which setLocked has just set from marketerId > 0. The
        // username lock and loadMarketer below depend on the same flag.
        val headerText = if (isLocked) {
            getString(R.string.edit_marketer)
        } else {
            getString(R.string.add_marketer)
        }

        setHeaderTitle(headerText)

        val personalExpand: ExpandableSection = ExpandableSection(
            self,
            lytAll,
            title = getString(R.string.personal),
            isBottomSeparatorVisible = true
        )

        edtName = MyEditText(
            self,
            personalExpand.lytBody,
            hint = getString(R.string.full_name)
        )

        edtPhone = MyEditText(
            self,
            personalExpand.lytBody,
            hint = getString(R.string.phone),
            inputType = MyEditText.integerType
        )

        edtInfo = MyEditText(
            self,
            personalExpand.lytBody,
            hint = getString(R.string.info)
        )

        edtUserName = MyEditText(
            self,
            personalExpand.lytBody,
            hint = getString(R.string.marketer_username)
        )

        edtPass = MyEditText(
            self,
            personalExpand.lytBody,
            hint = getString(R.string.user_pass)
        )

        edtUserName.editText.tag = "en"
        edtPass.editText.tag = "en"

        // These run after the MyEditText constructors, so they replace any input type those
        // wrappers set. The same type is given to both login fields.
        edtUserName.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        edtPass.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        // In edit mode the username can't be changed: both the wrapper's editable flag and the
        // inner EditText are switched off. fillMarketerFields disables it once more after filling
        // it.
        if (isLocked) {
            edtUserName.setEditable1(false)
            edtUserName.editText.isEnabled = false
        }

        // Text-only button showing the permission guide. The returned object is not stored, since
        // nothing refers to it later.
        MyBtn(
            self,
            lytAll,
            MyBtn.getTypeText(),
            getString(R.string.guid_permission),
            height = AppUtils.getDimension2(R.dimen.dimen_100_dp)
        )

        // Local section holding only the admin selector. It stays visible when hidePermissionViews
        // hides the other three sections.
        val permissionsExpand: ExpandableSection = ExpandableSection(
            self,
            lytAll,
            title = getString(R.string.permission_manage),
            isBottomSeparatorVisible = true
        )

        admin = MySelector(
            self,
            permissionsExpand.lytBody,
            hint = getString(R.string.admin_control),
            showLabel = true
        )

        // "no" (0) shows the permission sections, "yes" (1, the admin level PermissionManager reads) hides them
        admin.addItem(getString(R.string.no)) {
            showPermissionViews()
        }
        admin.addItem(getString(R.string.yes)) {
            hidePermissionViews()
        }
        // invokeWork = false selects no without running showPermissionViews. The three sections
        // therefore keep the visibility they were created with until the user changes the admin
        // choice.
        admin.selectItemAt(0, animate = false, invokeWork = false)

        // The order of the MySelector calls in each section sets the on-screen order of the
        // selectors. The later setYesNoItems, setViewOptionItems and setEditOptionItems calls only
        // fill in items, so their order does not change the layout.
        addPermissionExpand = ExpandableSection(
            self,
            lytAll,
            title = getString(R.string.create_new),
            isBottomSeparatorVisible = true
        )

        addPerson = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_person),
            showLabel = true
        )

        addSell = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_sell),
            showLabel = true
        )

        addBuy = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_buy),
            showLabel = true
        )

        addRecive = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_recive),
            showLabel = true
        )

        addPay = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_pay),
            showLabel = true
        )

        addCheque = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_cheque),
            showLabel = true
        )

        addProduct = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_product),
            showLabel = true
        )

        addInput = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_direct_input),
            showLabel = true
        )

        addOutput = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_output),
            showLabel = true
        )

        addStore = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_store),
            showLabel = true
        )

        addService = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_service),
            showLabel = true
        )

        addFund = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_fund),
            showLabel = true
        )

        addAcc = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_acc),
            showLabel = true
        )

        addDeposit = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_deposit),
            showLabel = true
        )

        addWithdrawal = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_withdrawal),
            showLabel = true
        )

        addCost = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_cost),
            showLabel = true
        )

        addBackBuy = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_back_buy),
            showLabel = true
        )

        addBackSell = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_back_sell),
            showLabel = true
        )

        addOrder = MySelector(
            self,
            addPermissionExpand.lytBody,
            hint = getString(R.string.create_new_order),
            showLabel = true
        )

        // Each create selector gets no and then yes, starting on no, without running any callback.
        setYesNoItems(addPerson)

        setYesNoItems(addSell)
        setYesNoItems(addBuy)
        setYesNoItems(addRecive)
        setYesNoItems(addPay)
        setYesNoItems(addCheque)

        setYesNoItems(addProduct)
        setYesNoItems(addInput)
        setYesNoItems(addOutput)
        setYesNoItems(addStore)

        setYesNoItems(addService)

        setYesNoItems(addFund)
        setYesNoItems(addAcc)
        setYesNoItems(addDeposit)
        setYesNoItems(addWithdrawal)
        setYesNoItems(addCost)

        setYesNoItems(addBackBuy)
        setYesNoItems(addBackSell)
        setYesNoItems(addOrder)

        viewPermissionExpand = ExpandableSection(
            self,
            lytAll,
            title = getString(R.string.view_reports),
            isBottomSeparatorVisible = true
        )

        viewPerson = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_person_reports),
            showLabel = true
        )

        viewSell = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_sell_report),
            showLabel = true
        )

        viewBuy = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_buy_reports),
            showLabel = true
        )

        viewRecive = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_recive_reports),
            showLabel = true
        )

        viewPay = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_pay_reports),
            showLabel = true
        )

        viewCheque = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_cheque_report),
            showLabel = true
        )

        viewProduct = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_product_reports),
            showLabel = true
        )

        viewBuyPrice = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_buy_price_report),
            showLabel = true
        )

        viewInventory = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_inventory_reports),
            showLabel = true
        )

        viewInput = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_inventory_input_reports),
            showLabel = true
        )

        viewOutput = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_output_reports),
            showLabel = true
        )

        viewStore = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_store_storedar_inventory),
            showLabel = true
        )

        viewService = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_services_reports),
            showLabel = true
        )

        viewFund = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_fund_reports),
            showLabel = true
        )

        viewAcc = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_acc_reports),
            showLabel = true
        )

        viewDeposit = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_deposits_reports),
            showLabel = true
        )

        viewWithdrawal = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_withdrawals_reports),
            showLabel = true
        )

        viewCost = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_cost_reports),
            showLabel = true
        )

        viewBackBuy = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_back_buy_reports),
            showLabel = true
        )

        viewBackSell = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_back_sell_reports),
            showLabel = true
        )

        viewOrder = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.view_orders_reports),
            showLabel = true
        )

        viewReportPart = MySelector(
            self,
            viewPermissionExpand.lytBody,
            hint = getString(R.string.access_view_report_part),
            showLabel = true
        )

        // Guide button inside the view section, placed after viewReportPart. Its text joins a
        // title wrapped in red, an HTML line break and the guide body.
        MyBtn(
            self,
            viewPermissionExpand.lytBody,
            MyBtn.getTypeText(),
            AppUtils.wrapRedFont(getString(R.string.guid2) + " : ") + "<br>" + getString(R.string.guid_permission_none_and_none_view),
            height = AppUtils.getDimension2(R.dimen.dimen_100_dp)
        )

        // Every view selector but viewReportPart gets the three-level list; viewReportPart gets
        // the yes/no list at the end.
        setViewOptionItems(viewPerson)

        setViewOptionItems(viewSell)
        setViewOptionItems(viewBuy)
        setViewOptionItems(viewRecive)
        setViewOptionItems(viewPay)
        setViewOptionItems(viewCheque)

        setViewOptionItems(viewProduct)
        setViewOptionItems(viewBuyPrice)
        setViewOptionItems(viewInventory)
        setViewOptionItems(viewInput)
        setViewOptionItems(viewOutput)
        setViewOptionItems(viewStore)

        setViewOptionItems(viewService)

        setViewOptionItems(viewFund)
        setViewOptionItems(viewAcc)
        setViewOptionItems(viewDeposit)
        setViewOptionItems(viewWithdrawal)
        setViewOptionItems(viewCost)

        setViewOptionItems(viewBackBuy)
        setViewOptionItems(viewBackSell)
        setViewOptionItems(viewOrder)

        setYesNoItemsReport(viewReportPart)


        // Edit section, filled the same way as the view section but without a report-part
        // selector.
        editPermissionExpand = ExpandableSection(
            self,
            lytAll,
            title = getString(R.string.edit),
            isBottomSeparatorVisible = true
        )

        editPerson = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_person),
            showLabel = true
        )

        editSell = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_sell),
            showLabel = true
        )

        editBuy = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_buy),
            showLabel = true
        )

        editRecive = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_recive),
            showLabel = true
        )

        editPay = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_pay),
            showLabel = true
        )

        editCheque = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_cheque),
            showLabel = true
        )

        editProduct = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_product),
            showLabel = true
        )

        editInput = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_input),
            showLabel = true
        )

        editOutput = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_output),
            showLabel = true
        )

        editStore = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_store),
            showLabel = true
        )

        editService = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_service),
            showLabel = true
        )

        editFund = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_fund),
            showLabel = true
        )

        editAcc = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_acc),
            showLabel = true
        )

        editDeposit = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_deposit),
            showLabel = true
        )

        editWithdrawal = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_withdrawal),
            showLabel = true
        )

        editCost = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_cost),
            showLabel = true
        )

        editBackBuy = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_back_buy),
            showLabel = true
        )

        editBackSell = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_back_sell),
            showLabel = true
        )

        editOrder = MySelector(
            self,
            editPermissionExpand.lytBody,
            hint = getString(R.string.edit_order),
            showLabel = true
        )

        // Each edit selector starts on none, its first item.
        setEditOptionItems(editPerson)

        setEditOptionItems(editSell)
        setEditOptionItems(editBuy)
        setEditOptionItems(editRecive)
        setEditOptionItems(editPay)
        setEditOptionItems(editCheque)

        setEditOptionItems(editProduct)
        setEditOptionItems(editInput)
        setEditOptionItems(editOutput)
        setEditOptionItems(editStore)

        setEditOptionItems(editService)

        setEditOptionItems(editFund)
        setEditOptionItems(editAcc)
        setEditOptionItems(editDeposit)
        setEditOptionItems(editWithdrawal)
        setEditOptionItems(editCost)

        setEditOptionItems(editBackBuy)
        setEditOptionItems(editBackSell)
        setEditOptionItems(editOrder)

        // Saving is bound to the card of the shared bottom view, not to a button inside lytAll.
        // Each tap runs the full set of checks again and, if they pass, queues a new request.
        bottomView.cardView.setOnClickListener {
            saveMarketer()
        }

        // Loading starts last, so the response handler finds every selector and field that
        // fillMarketerFields and setPermissions fill already assigned.
        if (isLocked) {
            loadMarketer()
        }
    }

    /**
     * Adds none, view and full access in that order, so they sit at positions 0, 1 and 2. It then
     * selects position 0 (none) without running a callback. setEditOptionItems adds the same three
     * items in the same order.
     */
    private fun setViewOptionItems(selector: MySelector) {
        selector.addItem(this.getString(R.string.none))
        selector.addItem(this.getString(R.string.view))
        selector.addItem(this.getString(R.string.full_access))
        selector.selectItemAt(0, animate = false, invokeWork = false)
    }

    /**
     * Used only for the edit section; it builds the same list as setViewOptionItems.
     */
    private fun setEditOptionItems(selector: MySelector) {
        selector.addItem(this.getString(R.string.none))
        selector.addItem(this.getString(R.string.view))
        selector.addItem(this.getString(R.string.full_access))
        selector.selectItemAt(0, animate = false, invokeWork = false)
    }

    /**
     * Puts no at position 0 and yes at 1, then selects no without a callback. Callers that need an
     * action on change, like admin, add their own items instead.
     */
    private fun setYesNoItems(selector: MySelector) {
        selector.addItem(this.getString(R.string.no))
        selector.addItem(this.getString(R.string.yes))
        selector.selectItemAt(0, animate = false, invokeWork = false)
    }

    /**
     * Builds the same no/yes list as setYesNoItems; it is used only for viewReportPart.
     */
    private fun setYesNoItemsReport(selector: MySelector) {
        selector.addItem(this.getString(R.string.no))
        selector.addItem(this.getString(R.string.yes))
        selector.selectItemAt(0, animate = false, invokeWork = false)
    }

    /**
     * Asks the server for the marketer with marketerId. Success goes to fillMarketerFields and any
     * Volley error goes to onLoadFailed. onCreate calls it only in edit mode.
     */
    fun loadMarketer() {
        // Without a connection the screen closes with a toast, and no request is queued.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.not_connected_to_internet))
            this.finish()
            return
        }

        // The form stays hidden until the reply arrives, so stale or default values are not shown
        // before the stored ones.
        lytAll.visibility = View.GONE

        val response =
            Response.Listener<String> { response ->
                fillMarketerFields(response!!)
            }

        val errorListener =
            Response.ErrorListener { error: VolleyError ->
                onLoadFailed(error)
            }

        // Anonymous JsonPostRequest whose getParams adds the read action, the marketer id and the
        // signed-in account's credentials from AccountManager to the shared base parameters.
        val request: JsonPostRequest = object : JsonPostRequest(
            Request.Method.POST, url, response, errorListener
        ) {
            override fun getParams(): Map<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "readMarketer"
                // In Kotlin, "" + value always gives a non-null String, as Map<String, String>
                // requires. A null from AccountManager would be sent as the text null.
                params["marketer_id"] = "" + marketerId
                params["userName"] = "" + AccountManager.getUserName()
                params["password"] = "" + AccountManager.getPassword()
                return params
            }
        }

        // The first attempt waits 15000 ms and one retry is allowed. With a multiplier of 1,
        // Volley adds the current timeout to itself, so the retry waits 30000 ms: about 45 seconds
        // before onLoadFailed runs.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))
        // Queued through the application object with an empty tag.
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Shows the form again, copies the reply's text fields into the inputs, then hands the nested
     * permission object to setPermissions.
     */
    private fun fillMarketerFields(response: String) {
        lytAll.visibility = View.VISIBLE
        val json = AppUtils.parseJsonObject(response)

        edtUserName.setText(Extensions.getJsonString(json, "marketer_username"))
        edtName.setText(Extensions.getJsonString(json, "marketer_name"))
        edtPhone.setText(Extensions.getJsonString(json, "marketer_phone"))
        // The password is read from the key pass here but sent as marketer_pass in saveMarketer.
        // Both names must match what the server uses.
        edtPass.setText(Extensions.getJsonString(json, "pass"))
        edtInfo.setText(Extensions.getJsonString(json, "info"))

        edtUserName.isEnabled = false

        // permitions arrives as JSON object text inside the reply, so it is parsed a second time.
        // If it is not valid object text, the JSONObject constructor throws JSONException, and
        // this method does not catch it.
        val permitions_JSON_String: String = Extensions.getJsonString(json, "permitions")
        val permitionsJSONObject = JSONObject(permitions_JSON_String)
        setPermissions(permitionsJSONObject)
    }

    /**
     * Shows the Volley error and closes the screen, since the hidden form would otherwise stay
     * empty.
     */
    private fun onLoadFailed(error: VolleyError) {
        AppUtils.showVolleyError(this, error)
        this.finish()
    }

    /**
     * Called when the admin choice is set to no. It only restores visibility and leaves the
     * selections inside the sections as they were.
     */
    private fun showPermissionViews() {
        addPermissionExpand.visibility = View.VISIBLE
        editPermissionExpand.visibility = View.VISIBLE
        viewPermissionExpand.visibility = View.VISIBLE
        addPermissionExpand.invalidate()
    }

    /**
     * Called when admin is set to yes. The selectors keep their values while hidden, and
     * getPermissionsJson still sends all of them.
     */
    private fun hidePermissionViews() {
        addPermissionExpand.visibility = View.GONE
        editPermissionExpand.visibility = View.GONE
        viewPermissionExpand.visibility = View.GONE
    }

    /**
     * Checks the inputs in a fixed order, stopping at the first failure and showing its message on
     * that field. If all pass, it posts updateMarketer; replies go to onSaveResponse and errors to
     * onSaveFailed.
     */
    fun saveMarketer() {
        // Unlike a failed check, having no connection closes the screen, so the values entered so
        // far are lost.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.not_connected_to_internet))
            this.finish()
            return
        }

        // The empty check comes before the length check, so each case gets its own message: ""
        // shows enter_name, "Al" shows name_min_3, "Ali" passes.
        if (edtName.string.length < 1) {
            edtName.showErrorRes(R.string.enter_name)
            return
        }

        if (edtName.string.length < 3) {
            edtName.showErrorRes(R.string.name_min_3)
            return
        }

        // Username checks run in this order: empty, contains a space, fails the pattern, shorter
        // than 5. So "ab cd" gets the space message, not the pattern one.
        if (edtUserName.string.length < 1) {
            edtUserName.showErrorRes(R.string.enter_username)
            return
        }
        if (edtUserName.string.contains(" ")) {
            edtUserName.showErrorRes(R.string.error_username_cannot_contain_space)
            return
        }
        // Regex.matches must match the whole string, so one character outside letters, digits and
        // underscore fails. For example "ali-1" fails, while "ali_1" passes this check and the
        // length check.
        if (!Regex("[a-zA-Z0-9_]+").matches(edtUserName.string)) {
            edtUserName.showErrorRes(R.string.username_must_contain_only_latin_letters_and_numbers_without_space)
            return
        }
        // Reached only by text made of letters, digits and underscores. "ab12" (4 characters)
        // fails here; "ab123" passes.
        if (edtUserName.string.length < 5) {
            edtUserName.showErrorRes(R.string.username_must_be_at_least_5_characters)
            return
        }

        // The password is only checked for length: empty gives enter_pass, 1 to 4 characters give
        // the minimum-length message. Any characters are allowed.
        if (edtPass.string.length < 1) {
            edtPass.showErrorRes(R.string.enter_pass)
            return
        }
        if (edtPass.string.length < 5) {
            edtPass.showErrorRes(R.string.password_must_be_at_least_5_characters)
            return
        }

        val response =
            Response.Listener<String> { response ->
                onSaveResponse(
                    response
                )
            }

        val errorListener =
            Response.ErrorListener { error: VolleyError ->
                onSaveFailed(
                    error
                )
            }

        // Sends the current field texts, the permission JSON and the signed-in account's
        // credentials. The field texts are read inside getParams, not copied in advance.
        val request: JsonPostRequest = object : JsonPostRequest(
            Request.Method.POST, url, response, errorListener
        ) {
            override fun getParams(): Map<String, String> {
                val params = AppUtils.buildRequestParams()

                params["action"] = "updateMarketer"
                params["marketer_id"] = "" + marketerId
                params["marketer_name"] = "" + edtName.string
                params["marketer_username"] = "" + edtUserName.string
                params["marketer_phone"] = "" + edtPhone.string
                params["marketer_pass"] = "" + edtPass.string
                params["info"] = "" + edtInfo.string

                // The whole permission set goes as a single text field holding a JSON object. The
                // read path parses the same kind of text in fillMarketerFields.
                val permitions = getPermissionsJson()
                params["permitions"] = "" + permitions

                params["userName"] = "" + AccountManager.getUserName()
                params["password"] = "" + AccountManager.getPassword()
                return params
            }
        }

        // Same timing as loadMarketer: 15 seconds, then one retry of 30 seconds, before
        // onSaveFailed runs.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                15000,
                1,
                1f
            )
        )
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Only shows the error; the screen stays open with the user's input, so saving can be tried
     * again.
     */
    private fun onSaveFailed(error: VolleyError) {
        AppUtils.showVolleyError(this, error)
    }

    /**
     * The reply is compared as exact text. Only ok closes the screen. userNameExist and max show
     * their own messages and keep the form. Any other text, including null, gets the generic retry
     * message.
     */
    private fun onSaveResponse(response: String?) {
        if (response == "ok") {
            AppUtils.showToast(
                this,
                this.getString(R.string.dooone)
            )
            this.finish()
        } else if (response == "userNameExist") {
            AppUtils.showToast(
                this,
                this.getString(R.string.username_exist)
            )
        } else if (response == "max") {
            AppUtils.showToast(
                this,
                this.getString(R.string.max_marketer_limit_message)
            )
        } else {
            AppUtils.showToast(this, this.getString(R.string.problem_try_again))
        }
    }

    /**
     * Copies stored permission numbers into the selectors with notify = false. Each selector reads
     * the PermissionManager key that getPermissionsJson writes for it, so the two methods must
     * list the same pairs.
     */
    fun setPermissions(permitionsJSONObject: JSONObject) {
        addPerson.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_PERSON_PERMISSION), notify = false)
        addSell.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_SELL_PERMISSION), notify = false)
        addBuy.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_BUY_PERMISSION), notify = false)
        addPay.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_PAY_PERMISSION), notify = false)
        addRecive.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_RECIVE_PERMISSION), notify = false)
        addProduct.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_PRODUCT_PERMISSION), notify = false)
        addInput.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_INPUT_PERMISSION), notify = false)
        addOutput.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_OUTPUT_PERMISSION), notify = false)
        addStore.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_STORE_PERMISSION), notify = false)
        addService.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_SERVICE_PERMISSION), notify = false)
        addFund.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_FUND_PERMISSION), notify = false)
        addAcc.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_ACC_PERMISSION), notify = false)
        addDeposit.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_DEPOSIT_PERMISSION), notify = false)
        addWithdrawal.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_WITHDRAWAL_PERMISSION), notify = false)
        addCheque.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_CHEQUE_PERMISSION), notify = false)
        addCost.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_COST_PERMISSION), notify = false)
        addBackBuy.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_BACK_BUY_PERMISSION), notify = false)
        addBackSell.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_BACK_SELL_PERMISSION), notify = false)
        addOrder.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_ORDER_PERMISSION), notify = false)

        viewPerson.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_PERSON_PERMISSION), notify = false)
        viewSell.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_SELL_PERMISSION), notify = false)
        viewBuy.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BUY_PERMISSION), notify = false)
        viewPay.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_PAY_PERMISSION), notify = false)
        viewRecive.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_RECIVE_PERMISSION), notify = false)
        viewProduct.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_PRODUCT_PERMISSION), notify = false)
        viewBuyPrice.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BUY_PRICE_PERMISSION), notify = false)
        viewInventory.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_INVENTORY_PERMISSION), notify = false)
        viewInput.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_INPUT_PERMISSION), notify = false)
        viewOutput.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_OUTPUT_PERMISSION), notify = false)
        viewStore.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_STORE_PERMISSION), notify = false)
        viewService.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_SERVICE_PERMISSION), notify = false)
        viewFund.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_FUND_PERMISSION), notify = false)
        viewAcc.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_ACC_PERMISSION), notify = false)
        viewDeposit.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_DEPOSIT_PERMISSION), notify = false)
        viewWithdrawal.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_WITHDRAWAL_PERMISSION), notify = false)
        viewCheque.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_CHEQUE_PERMISSION), notify = false)
        viewCost.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_COST_PERMISSION), notify = false)
        viewBackBuy.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BACK_BUY_PERMISSION), notify = false)
        viewBackSell.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BACK_SELL_PERMISSION), notify = false)
        viewOrder.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_ORDER_PERMISSION), notify = false)
        viewReportPart.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_REPORT_PART_PERMISSION), notify = false)

        editPerson.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_PERSON_PERMISSION), notify = false)
        editSell.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_SELL_PERMISSION), notify = false)
        editBuy.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_BUY_PERMISSION), notify = false)
        editPay.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_PAY_PERMISSION), notify = false)
        editRecive.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_RECIVE_PERMISSION), notify = false)
        editProduct.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_PRODUCT_PERMISSION), notify = false)
        editInput.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_INPUT_PERMISSION), notify = false)
        editOutput.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_OUTPUT_PERMISSION), notify = false)
        editStore.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_STORE_PERMISSION), notify = false)
        editService.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_SERVICE_PERMISSION), notify = false)
        editFund.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_FUND_PERMISSION), notify = false)
        editAcc.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_ACC_PERMISSION), notify = false)
        editDeposit.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_DEPOSIT_PERMISSION), notify = false)
        editWithdrawal.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_WITHDRAWAL_PERMISSION), notify = false)
        editCheque.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_CHEQUE_PERMISSION), notify = false)
        editCost.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_COST_PERMISSION), notify = false)
        editBackBuy.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_BACK_BUY_PERMISSION), notify = false)
        editBackSell.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_BACK_SELL_PERMISSION), notify = false)
        editOrder.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_ORDER_PERMISSION), notify = false)

        // Admin is applied after every other selector. Its stored number is set the same way, with
        // notify = false.
        admin.selectItemDefaults(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADMIN_PERMISSION), notify = false)
    }

    /**
     * Builds a new JSONObject with one entry per selector, the admin selector included, each
     * holding getCurrentSelectedItem under its PermissionManager key. It reads every selector
     * whether or not its section is visible.
     */
    fun getPermissionsJson(): String {
        val permissionsJSONObject = JSONObject()

        // Admin goes in first, but JSONObject does not keep insertion order in its text form, so
        // nothing may rely on key order.
        permissionsJSONObject.put(PermissionManager._ADMIN_PERMISSION, admin.getCurrentSelectedItem())

        permissionsJSONObject.put(PermissionManager._ADD_PERSON_PERMISSION, addPerson.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_SELL_PERMISSION, addSell.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_BUY_PERMISSION, addBuy.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_PAY_PERMISSION, addPay.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_RECIVE_PERMISSION, addRecive.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_PRODUCT_PERMISSION, addProduct.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_INPUT_PERMISSION, addInput.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_OUTPUT_PERMISSION, addOutput.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_STORE_PERMISSION, addStore.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_SERVICE_PERMISSION, addService.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_FUND_PERMISSION, addFund.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_ACC_PERMISSION, addAcc.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_DEPOSIT_PERMISSION, addDeposit.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_WITHDRAWAL_PERMISSION, addWithdrawal.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_CHEQUE_PERMISSION, addCheque.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_COST_PERMISSION, addCost.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_BACK_BUY_PERMISSION, addBackBuy.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_BACK_SELL_PERMISSION, addBackSell.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._ADD_ORDER_PERMISSION, addOrder.getCurrentSelectedItem())

        permissionsJSONObject.put(PermissionManager._VIEW_PERSON_PERMISSION, viewPerson.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_SELL_PERMISSION, viewSell.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_BUY_PERMISSION, viewBuy.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_PAY_PERMISSION, viewPay.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_RECIVE_PERMISSION, viewRecive.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_PRODUCT_PERMISSION, viewProduct.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_BUY_PRICE_PERMISSION, viewBuyPrice.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_INVENTORY_PERMISSION, viewInventory.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_INPUT_PERMISSION, viewInput.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_OUTPUT_PERMISSION, viewOutput.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_STORE_PERMISSION, viewStore.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_SERVICE_PERMISSION, viewService.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_FUND_PERMISSION, viewFund.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_ACC_PERMISSION, viewAcc.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_DEPOSIT_PERMISSION, viewDeposit.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_WITHDRAWAL_PERMISSION, viewWithdrawal.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_CHEQUE_PERMISSION, viewCheque.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_COST_PERMISSION, viewCost.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_BACK_BUY_PERMISSION, viewBackBuy.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_BACK_SELL_PERMISSION, viewBackSell.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_ORDER_PERMISSION, viewOrder.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._VIEW_REPORT_PART_PERMISSION, viewReportPart.getCurrentSelectedItem())

        permissionsJSONObject.put(PermissionManager._EDIT_PERSON_PERMISSION, editPerson.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_SELL_PERMISSION, editSell.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_BUY_PERMISSION, editBuy.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_PAY_PERMISSION, editPay.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_RECIVE_PERMISSION, editRecive.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_PRODUCT_PERMISSION, editProduct.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_INPUT_PERMISSION, editInput.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_OUTPUT_PERMISSION, editOutput.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_STORE_PERMISSION, editStore.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_SERVICE_PERMISSION, editService.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_FUND_PERMISSION, editFund.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_ACC_PERMISSION, editAcc.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_DEPOSIT_PERMISSION, editDeposit.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_WITHDRAWAL_PERMISSION, editWithdrawal.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_CHEQUE_PERMISSION, editCheque.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_COST_PERMISSION, editCost.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_BACK_BUY_PERMISSION, editBackBuy.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_BACK_SELL_PERMISSION, editBackSell.getCurrentSelectedItem())
        permissionsJSONObject.put(PermissionManager._EDIT_ORDER_PERMISSION, editOrder.getCurrentSelectedItem())

        // The object is serialized to compact text so it fits into the single permitions form
        // field sent by saveMarketer.
        return permissionsJSONObject.toString()
    }
}
