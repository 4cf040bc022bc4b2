/*
 * Shows one marketer's account as a read-only form that only admins may open. onCreate builds
 * collapsible sections of text fields and disabled selectors; onResume and pull-to-refresh call
 * loadMarketer, which posts a readMarketer action. The success listener hands the body to
 * bindMarketer, which fills the fields, keeps the returned password for the eye button and passes
 * the nested permissions object to applyPermissions. That method selects by position, so it relies
 * on the item order given by the setup methods. After a load, the bottom bar's right text opens
 * showMarketerActionDialog, a bottom sheet of report shortcuts that any Activity can call.
 */
package ir.zallemex.supermarket.marketer

import app.account.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import dialog.DialogBuilder
import ir.zallemex.supermarket.ActivityLastChanges
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import network.JsonPostRequest
import org.json.JSONObject
import app.marketer.PermissionManager
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.createBtn

/**
 * Screen for one marketer, opened with a "marketer_id" Long extra. Every selector and field below
 * is a lateinit assigned in onCreate. loadMarketer, bindMarketer and applyPermissions all touch
 * them, so none of these may run before onCreate has finished building the form.
 */
class ActivityViewMarketer : SecureBaseActivity() {
    /**
     * Loading dialog for the request in flight. loadMarketer sets it, and it is dismissed either
     * by bindMarketer on success or by the error listener on failure.
     */
    private var progressDialog: Dialog? = null
    /**
     * Endpoint for the marketer read. The operation is named by the "action" form parameter in
     * getParams, not by the path.
     */
    private val actionUrl = "https://www.shopapp.example/app/supermarket/actions.php"

    /**
     * Root container passed as the parent to each ExpandableSection built in onCreate.
     */
    lateinit var lytAll: LinearLayout
    lateinit var edtUserName: EditFieldView
    lateinit var edtName: EditFieldView
    lateinit var edtPhone: EditFieldView
    lateinit var edtInfo: EditFieldView
    lateinit var edtPass: EditFieldView
    /**
     * Two-item selector for the admin flag. Position 0 is "no" and position 1 is "yes", and this
     * is the order that the admin integer in the permissions JSON is matched against.
     */
    lateinit var admin: MySelector
    /**
     * The add, view and edit permission sections. The admin selector's item callbacks show all
     * three for "no" and hide all three for "yes".
     */
    lateinit var addPermissionExpand: ExpandableSection
    lateinit var addPerson: MySelector
    lateinit var addSell: MySelector
    lateinit var addBuy: MySelector
    lateinit var addRecive: MySelector
    lateinit var addPay: MySelector
    lateinit var addCheque: MySelector
    lateinit var addProduct: MySelector
    lateinit var addInput: MySelector
    lateinit var addOutput: MySelector
    lateinit var addStore: MySelector
    lateinit var addService: MySelector
    lateinit var addFund: MySelector
    lateinit var addAcc: MySelector
    lateinit var addDeposit: MySelector
    lateinit var addWithdrawal: MySelector
    lateinit var addCost: MySelector
    lateinit var addBackBuy: MySelector
    lateinit var addBackSell: MySelector
    lateinit var addOrder: MySelector
    lateinit var viewPermissionExpand: ExpandableSection
    lateinit var viewPerson: MySelector
    lateinit var viewSell: MySelector
    lateinit var viewBuy: MySelector
    lateinit var viewRecive: MySelector
    lateinit var viewPay: MySelector
    lateinit var viewProduct: MySelector
    lateinit var viewBuyPrice: MySelector
    lateinit var viewInventory: MySelector
    lateinit var viewCheque: MySelector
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
    lateinit var viewReportPart: MySelector
    lateinit var editPermissionExpand: ExpandableSection
    lateinit var editPerson: MySelector
    lateinit var editSell: MySelector
    lateinit var editBuy: MySelector
    lateinit var editPay: MySelector
    lateinit var editRecive: MySelector
    lateinit var editProduct: MySelector
    lateinit var editInput: MySelector
    lateinit var editOutput: MySelector
    lateinit var editStore: MySelector
    lateinit var editService: MySelector
    lateinit var editFund: MySelector
    lateinit var editAcc: MySelector
    lateinit var editDeposit: MySelector
    lateinit var editWithdrawal: MySelector
    lateinit var editCheque: MySelector
    lateinit var editCost: MySelector
    lateinit var editBackBuy: MySelector
    lateinit var editBackSell: MySelector
    lateinit var editOrder: MySelector

    /**
     * Id of the marketer being shown. It is read from the intent in onCreate and sent with every
     * load, and it is 0 when the extra is missing. Other code may read it, but only this class
     * sets it.
     */
    var marketerId = 0L
        private set
    /**
     * Plain password from the last response, held only in memory so the eye button can reveal it.
     * bindMarketer overwrites it on each successful load.
     */
    private var password = ""

    /**
     * Builds the whole form from top to bottom: person info, super user, then the add, view and
     * edit permission sections, each selector getting its items after its section is filled.
     * Nothing is fetched here. The first request starts in onResume, which Android calls after
     * onCreate, so every lateinit field is set before a response can reach it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_user)

        // getLongExtra returns the default 0 when the caller passed no id, and that 0 is then sent
        // to the server as is.
        marketerId = intent.getLongExtra("marketer_id", 0)

        // Must be found before any ExpandableSection is built, since each section takes it as its
        // parent.
        lytAll = findViewById(R.id.lytAll)

        setHeaderTitle(getString(R.string.marketer))

        // Only admins may view another marketer's account and permissions; anyone else gets
        // showErrorAndExit.
        if (!PermissionManager.isAdmin()) {
            showErrorAndExit()
        }

        // Person Info Expandable
        val pInfoExpand = ExpandableSection(
            self,
            lytAll,
            R.drawable.my_circle_bordered_primary,
            0f,
            getString(R.string.person_info),
            false,
            true,
            null,
            0,
            null,
            null
        )
        // The person fields are created in display order under the info section body: name, phone,
        // extra info, username, password. All start empty, and bindMarketer fills them.
        edtName = EditFieldView(
            self,
            pInfoExpand.lytBody,
            null,
            false,
            false,
            getString(R.string.person_name),
            0,
            0,
            0,
            0,
            null
        )
        edtPhone = EditFieldView(
            self,
            pInfoExpand.lytBody,
            null,
            false,
            false,
            getString(R.string.telephone),
            0,
            0,
            0,
            0,
            null
        )
        edtInfo = EditFieldView(
            self,
            pInfoExpand.lytBody,
            null,
            false,
            false,
            getString(R.string.added_info),
            0,
            0,
            0,
            0,
            null
        )
        edtUserName = EditFieldView(
            self,
            pInfoExpand.lytBody,
            null,
            false,
            false,
            getString(R.string.username),
            0,
            0,
            0,
            0,
            null
        )
        // The password field starts with a mask string instead of the real value. The real value
        // only appears through the eye button added below.
        edtPass = EditFieldView(
            self,
            pInfoExpand.lytBody,
            "*****",
            false,
            false,
            getString(R.string.password),
            0,
            0,
            0,
            0,
            null
        )
        edtUserName.getEditText().tag = "en"
        edtPass.getEditText().tag = "en"

        // Toggles between the masked and the real password
        edtPass.createBtn(R.drawable.ic_snapps_eye) {
            // Decides which way to toggle by comparing the field's current text with the stored
            // password. Example: after a load the field holds "*****" and password is "abc123", so
            // a tap writes "abc123". The next tap finds a match and writes "*********". This mask
            // is longer than the one bindMarketer writes, but any text that differs from the
            // password counts as hidden.
            if (edtPass.string == password) {
                edtPass.applyText("*********")
            } else {
                edtPass.applyText(password)
            }
        }


        // Super User Expandable
        val superUserExpand = ExpandableSection(
            self,
            lytAll,
            R.drawable.my_circle_bordered_primary,
            0f,
            getString(R.string.super_user),
            false,
            true,
            null,
            0,
            null,
            null
        )
        // Yes/no selector built directly with its own callbacks, unlike the permission selectors,
        // which get their items from the setup methods.
        admin =
            MySelector(self, superUserExpand.lytBody, null, getString(R.string.admin_permission), true)
        // These callbacks reference addPermissionExpand, editPermissionExpand and
        // viewPermissionExpand, which are lateinit and assigned further down. If a callback ran
        // before those assignments, it would throw UninitializedPropertyAccessException, so no
        // admin selection is made in onCreate.
        admin.addItem(getString(R.string.no)) {
            addPermissionExpand.visibility = View.VISIBLE
            editPermissionExpand.visibility = View.VISIBLE
            viewPermissionExpand.visibility = View.VISIBLE
        }
        // For "yes" all three per-action sections are hidden, since an admin's individual flags
        // are not shown.
        admin.addItem(getString(R.string.yes)) {
            addPermissionExpand.visibility = View.GONE
            editPermissionExpand.visibility = View.GONE
            viewPermissionExpand.visibility = View.GONE
        }
        // The form is display-only. Changes are made on ActivityAddOrEditMarketer, which the
        // bottom bar card opens.
        admin.setEnaible(false)


        // Add Permission Expandable
        addPermissionExpand = ExpandableSection(
            self,
            lytAll,
            R.drawable.my_circle_bordered_primary,
            0f,
            getString(R.string.add_permissions),
            false,
            true,
            null,
            0,
            null,
            null
        )
        // Add permissions are plain flags, so each selector here gets the two-item yes/no setup
        // once all of them exist.
        addPerson =
            MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.add_person), true)
        addSell = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_sell),
            true
        )
        addBuy = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.add_buy), true)
        addRecive = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_recive),
            true
        )
        addPay = MySelector(self, addPermissionExpand.lytBody, null, getString(R.string.add_pay), true)
        addCheque = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_cheque),
            true
        )
        addProduct = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_product),
            true
        )
        addInput = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_input),
            true
        )
        addOutput = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_output),
            true
        )
        addStore = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_store),
            true
        )
        addService = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_service),
            true
        )
        addFund = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_fund),
            true
        )
        addAcc = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_acc),
            true
        )
        addDeposit = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_deposit),
            true
        )
        addWithdrawal = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_withdrawal),
            true
        )
        addCost = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_cost),
            true
        )
        addBackBuy = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_back_buy),
            true
        )
        addBackSell = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_back_sell),
            true
        )
        addOrder = MySelector(
            self,
            addPermissionExpand.lytBody,
            null,
            getString(R.string.add_order),
            true
        )

        // Each add selector gets "no" at position 0 and "yes" at position 1. A stored add
        // permission of 1 therefore shows "yes".
        setupYesNoSelector(this, addPerson)
        setupYesNoSelector(this, addSell)
        setupYesNoSelector(this, addBuy)
        setupYesNoSelector(this, addRecive)
        setupYesNoSelector(this, addPay)
        setupYesNoSelector(this, addCheque)
        setupYesNoSelector(this, addProduct)
        setupYesNoSelector(this, addInput)
        setupYesNoSelector(this, addOutput)
        setupYesNoSelector(this, addStore)
        setupYesNoSelector(this, addService)
        setupYesNoSelector(this, addFund)
        setupYesNoSelector(this, addAcc)
        setupYesNoSelector(this, addDeposit)
        setupYesNoSelector(this, addWithdrawal)
        setupYesNoSelector(this, addCost)
        setupYesNoSelector(this, addBackBuy)
        setupYesNoSelector(this, addBackSell)
        setupYesNoSelector(this, addOrder)


        // View Permission Expandable
        viewPermissionExpand = ExpandableSection(
            self,
            lytAll,
            R.drawable.my_circle_bordered_primary,
            0f,
            getString(R.string.view_permissions),
            false,
            true,
            null,
            0,
            null,
            null
        )
        // View permissions are three-way, except viewReportPart, which is a yes/no flag.
        viewPerson = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_persons),
            true
        )
        viewSell = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_sell),
            true
        )
        viewBuy = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_buy),
            true
        )
        viewRecive = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_recive),
            true
        )
        viewPay = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_pay),
            true
        )
        viewCheque = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_cheque),
            true
        )
        viewProduct = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_product),
            true
        )
        viewBuyPrice = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_buy_price),
            true
        )
        viewInventory = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_inventory),
            true
        )
        viewInput = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_input),
            true
        )
        viewOutput = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_output),
            true
        )
        viewStore = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_store),
            true
        )
        viewService = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_service),
            true
        )
        viewFund = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_fund),
            true
        )
        viewAcc = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_acc),
            true
        )
        viewDeposit = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_deposit),
            true
        )
        viewWithdrawal = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_withdrawal),
            true
        )
        viewCost = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_cost),
            true
        )
        viewBackBuy = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_back_buy),
            true
        )
        viewBackSell = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_back_sell),
            true
        )
        viewOrder =
            MySelector(self, viewPermissionExpand.lytBody, null, getString(R.string.view_order), true)
        viewReportPart = MySelector(
            self,
            viewPermissionExpand.lytBody,
            null,
            getString(R.string.view_report_part),
            true
        )

        // Three-way items in the order disable (0), edit_state (1), read_only (2). For example, a
        // stored 2 for viewSell selects read_only.
        setupTriStateSelector(this, viewPerson)
        setupTriStateSelector(this, viewSell)
        setupTriStateSelector(this, viewBuy)
        setupTriStateSelector(this, viewRecive)
        setupTriStateSelector(this, viewPay)
        setupTriStateSelector(this, viewCheque)
        setupTriStateSelector(this, viewProduct)
        setupTriStateSelector(this, viewBuyPrice)
        setupTriStateSelector(this, viewInventory)
        setupTriStateSelector(this, viewInput)
        setupTriStateSelector(this, viewOutput)
        setupTriStateSelector(this, viewStore)
        setupTriStateSelector(this, viewService)
        setupTriStateSelector(this, viewFund)
        setupTriStateSelector(this, viewAcc)
        setupTriStateSelector(this, viewDeposit)
        setupTriStateSelector(this, viewWithdrawal)
        setupTriStateSelector(this, viewCost)
        setupTriStateSelector(this, viewBackBuy)
        setupTriStateSelector(this, viewBackSell)
        // viewReportPart sits between viewBackSell and viewOrder but gets only "no" (0) and "yes"
        // (1).
        setupYesNoSelectorAlt(this, viewReportPart)
        setupTriStateSelector(this, viewOrder)


        // Edit Permission Expandable
        editPermissionExpand = ExpandableSection(
            self,
            lytAll,
            R.drawable.my_circle_bordered_primary,
            0f,
            getString(R.string.edit_permissions),
            false,
            true,
            null,
            0,
            null,
            null
        )
        // Edit permissions use the same three states, in the same positions, as the view
        // permissions.
        editPerson = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_person),
            true
        )
        editSell =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_sell), true)
        editBuy =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_buy), true)
        editRecive = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_recive),
            true
        )
        editPay =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_pay), true)
        editCheque = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_cheque),
            true
        )
        editProduct = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_product),
            true
        )
        editInput =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_input), true)
        editOutput = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_output),
            true
        )
        editStore =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_store), true)
        editService = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_service),
            true
        )
        editFund =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_fund), true)
        editAcc =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_acc), true)
        editDeposit = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_deposit),
            true
        )
        editWithdrawal = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_withdrawal),
            true
        )
        editCost = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_cost),
            true
        )
        editBackBuy = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_back_buy),
            true
        )
        editBackSell = MySelector(
            self,
            editPermissionExpand.lytBody,
            null,
            getString(R.string.edit_back_sell),
            true
        )
        editOrder =
            MySelector(self, editPermissionExpand.lytBody, null, getString(R.string.edit_order), true)

        // setupTriStateSelectorAlt adds the same three items in the same order as
        // setupTriStateSelector. Positions 0 to 2 therefore mean the same states in the view and
        // edit sections.
        setupTriStateSelectorAlt(this, editPerson)
        setupTriStateSelectorAlt(this, editSell)
        setupTriStateSelectorAlt(this, editBuy)
        setupTriStateSelectorAlt(this, editRecive)
        setupTriStateSelectorAlt(this, editPay)
        setupTriStateSelectorAlt(this, editCheque)
        setupTriStateSelectorAlt(this, editProduct)
        setupTriStateSelectorAlt(this, editInput)
        setupTriStateSelectorAlt(this, editOutput)
        setupTriStateSelectorAlt(this, editStore)
        setupTriStateSelectorAlt(this, editService)
        setupTriStateSelectorAlt(this, editFund)
        setupTriStateSelectorAlt(this, editAcc)
        setupTriStateSelectorAlt(this, editDeposit)
        setupTriStateSelectorAlt(this, editWithdrawal)
        setupTriStateSelectorAlt(this, editCost)
        setupTriStateSelectorAlt(this, editBackBuy)
        setupTriStateSelectorAlt(this, editBackSell)
        setupTriStateSelectorAlt(this, editOrder)

        // Pull-to-refresh reloads the same marketer. bindMarketer and the error listener both stop
        // the spinner, so a refresh never stays spinning after a response.
        swipeRefreshLayout.setOnRefreshListener { loadMarketer() }
        // Opens the edit screen for the same id. When the user comes back, onResume calls
        // loadMarketer again, so this view shows the saved changes.
        bottomView.cardView.setOnClickListener {
            startActivity(
                Intent(self, ActivityAddOrEditMarketer::class.java).putExtra("marketer_id", marketerId)
            )
        }
    }

    /**
     * Loading here instead of in onCreate makes the screen refetch every time it returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()
        loadMarketer()
    }

    /**
     * Gives a selector the items "no" (position 0) and "yes" (position 1), then disables it so it
     * can only be looked at. The marketer argument is used only to read string resources.
     */
    private fun setupYesNoSelector(marketer: ActivityViewMarketer, selector: MySelector) {
        selector.addItem(marketer.getString(R.string.no))
        selector.addItem(marketer.getString(R.string.yes))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Same body as setupYesNoSelector; only viewReportPart uses it.
     */
    private fun setupYesNoSelectorAlt(marketer: ActivityViewMarketer, selector: MySelector) {
        selector.addItem(marketer.getString(R.string.no))
        selector.addItem(marketer.getString(R.string.yes))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Gives a selector the items disable (0), edit_state (1) and read_only (2), then disables it.
     * It is used for every view permission except viewReportPart.
     */
    private fun setupTriStateSelector(marketer: ActivityViewMarketer, selector: MySelector) {
        selector.addItem(marketer.getString(R.string.disable))
        selector.addItem(marketer.getString(R.string.edit_state))
        selector.addItem(marketer.getString(R.string.read_only))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Same three items, in the same order, as setupTriStateSelector; every edit permission uses
     * it.
     */
    private fun setupTriStateSelectorAlt(marketer: ActivityViewMarketer, selector: MySelector) {
        selector.addItem(marketer.getString(R.string.disable))
        selector.addItem(marketer.getString(R.string.edit_state))
        selector.addItem(marketer.getString(R.string.read_only))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Starts one POST for the current marketerId and returns at once. The form changes only later,
     * when bindMarketer runs on success; on failure the fields keep whatever the last successful
     * load put in them.
     */
    fun loadMarketer() {
        // With no connection the screen shows a toast and closes, so resuming while offline leaves
        // this screen.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.needConnection))
            finish()
            return
        }
        // Shown before the request is queued. Both listeners dismiss it through the progressDialog
        // field.
        progressDialog = AppUtils.createLoadingDialog(this)
        // Passes the raw body string to bindMarketer, which does the parsing; the listener itself
        // checks nothing.
        val listener: Response.Listener<String> = object : Response.Listener<String> {
            public override fun onResponse(response: String) {
                bindMarketer(this@ActivityViewMarketer, response)
            }
        }
        // Handles only the spinner, the dialog and an error message; the form is left as it was.
        val errorListener: Response.ErrorListener = object : Response.ErrorListener {
            public override fun onErrorResponse(error: VolleyError) {
                swipeRefreshLayout.isRefreshing = false
                AppUtils.dismissSafely(progressDialog)
                AppUtils.showVolleyError(this@ActivityViewMarketer, error)
            }
        }

        // JsonPostRequest is subclassed inline so getParams can read marketerId and the account
        // credentials when Volley builds the request body.
        val request = object : JsonPostRequest(
            Request.Method.POST,
            actionUrl,
            listener,
            errorListener
        ) {
            // Starts from AppUtils.buildRequestParams, then adds the action name, the target id
            // and the signed-in user's own username and password. The server receives these with
            // every read.
            override fun getParams(): MutableMap<String, String> {
                val map = AppUtils.buildRequestParams()
                map.put("action", "readMarketer")
                // The string concatenation turns the Long into decimal text; for example, 42
                // becomes "42".
                map.put("marketer_id", "" + marketerId)
                map.put("userName", "" + AccountManager.getUserName())
                map.put("password", "" + AccountManager.getPassword())
                return map
            }
        }
        // Each attempt may take up to 35000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(
            DefaultRetryPolicy(
                35000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // Queued through the application class with an empty tag.
        SupermarketApp.addToRequestQueue(
            request,
            ""
        )
    }

    /**
     * Copies each permission integer from the parsed permissions object into its selector by
     * position, leaving the selectors disabled. Each value must match the item order from the
     * setup methods. For add flags and viewReportPart, 0 is no and 1 is yes. For the other view
     * permissions and all edit permissions, 0 is disable, 1 is edit_state and 2 is read_only.
     * Example: a stored 1 under the edit-sell key shows edit_state.
     */
    fun applyPermissions(permitionsJSONObject: JSONObject) {
        // Admin is selected with the same value here and again after all other selectors.
        admin.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADMIN_PERMISSION), false)
        addPerson.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_PERSON_PERMISSION), false)
        addSell.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_SELL_PERMISSION), false)
        addBuy.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_BUY_PERMISSION), false)
        addPay.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_PAY_PERMISSION), false)
        addRecive.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_RECIVE_PERMISSION), false)
        addProduct.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_PRODUCT_PERMISSION), false)
        addInput.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_INPUT_PERMISSION), false)
        addOutput.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_OUTPUT_PERMISSION), false)
        addStore.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_STORE_PERMISSION), false)
        addService.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_SERVICE_PERMISSION), false)
        addFund.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_FUND_PERMISSION), false)
        addAcc.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_ACC_PERMISSION), false)
        addDeposit.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_DEPOSIT_PERMISSION), false)
        addWithdrawal.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_WITHDRAWAL_PERMISSION), false)
        addCheque.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_CHEQUE_PERMISSION), false)

        addCost.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_COST_PERMISSION), false)
        addBackBuy.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_BACK_BUY_PERMISSION), false)
        addBackSell.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_BACK_SELL_PERMISSION), false)
        addOrder.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADD_ORDER_PERMISSION), false)


        // Keys are read in a different order from the one in which the selectors were created.
        // This does not matter, because each call pairs one key with one selector.
        viewPerson.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_PERSON_PERMISSION), false)
        viewSell.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_SELL_PERMISSION), false)
        viewBuy.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BUY_PERMISSION), false)
        viewPay.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_PAY_PERMISSION), false)
        viewRecive.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_RECIVE_PERMISSION), false)
        viewProduct.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_PRODUCT_PERMISSION), false)
        viewBuyPrice.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BUY_PRICE_PERMISSION), false)
        viewInventory.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_INVENTORY_PERMISSION), false)
        viewInput.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_INPUT_PERMISSION), false)
        viewOutput.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_OUTPUT_PERMISSION), false)
        viewStore.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_STORE_PERMISSION), false)
        viewService.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_SERVICE_PERMISSION), false)
        viewFund.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_FUND_PERMISSION), false)
        viewAcc.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_ACC_PERMISSION), false)
        viewDeposit.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_DEPOSIT_PERMISSION), false)
        viewWithdrawal.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_WITHDRAWAL_PERMISSION), false)
        viewCheque.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_CHEQUE_PERMISSION), false)

        viewCost.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_COST_PERMISSION), false)
        viewBackBuy.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BACK_BUY_PERMISSION), false)
        viewBackSell.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_BACK_SELL_PERMISSION), false)
        viewOrder.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_ORDER_PERMISSION), false)
        viewReportPart.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._VIEW_REPORT_PART_PERMISSION), false)


        // Edit keys are matched against the same three-item list as the view keys.
        editPerson.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_PERSON_PERMISSION), false)
        editSell.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_SELL_PERMISSION), false)
        editBuy.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_BUY_PERMISSION), false)
        editPay.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_PAY_PERMISSION), false)
        editRecive.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_RECIVE_PERMISSION), false)
        editProduct.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_PRODUCT_PERMISSION), false)
        editInput.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_INPUT_PERMISSION), false)
        editOutput.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_OUTPUT_PERMISSION), false)
        editStore.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_STORE_PERMISSION), false)
        editService.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_SERVICE_PERMISSION), false)
        editFund.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_FUND_PERMISSION), false)
        editAcc.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_ACC_PERMISSION), false)
        editDeposit.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_DEPOSIT_PERMISSION), false)
        editWithdrawal.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_WITHDRAWAL_PERMISSION), false)
        editCheque.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_CHEQUE_PERMISSION), false)
        editCost.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_COST_PERMISSION), false)
        editBackBuy.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_BACK_BUY_PERMISSION), false)
        editBackSell.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_BACK_SELL_PERMISSION), false)
        editOrder.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._EDIT_ORDER_PERMISSION), false)

        // Repeats the first admin selection, so admin is the last selection made in this pass.
        admin.selectItemAt(Extensions.getJsonInt(permitionsJSONObject, PermissionManager._ADMIN_PERMISSION), false)
    }

    /**
     * Runs only on the success path. It clears the loading state first, parses the body, then
     * fills the fields inside marketer.run so member names refer to that activity. The local
     * marketerId read from the response shadows the property, and the dialog below uses the
     * response value, not the intent value.
     */
    private fun bindMarketer(marketer: ActivityViewMarketer, response: String) {
        AppUtils.dismissSafely(marketer.progressDialog)
        marketer.swipeRefreshLayout.isRefreshing = false
        val marketerObject = AppUtils.parseJsonObject(response)
        val marketerId = Extensions.getJsonLong(marketerObject, "marketer_id")
        marketer.run {
            edtUserName.applyText(Extensions.getJsonString(marketerObject, "marketer_username"))
            edtName.applyText(Extensions.getJsonString(marketerObject, "marketer_name"))
            edtPhone.applyText(Extensions.getJsonString(marketerObject, "marketer_phone"))
            // The field is reset to the five-star mask on every load, whatever the previous toggle
            // state was, so the eye button always starts from hidden.
            edtPass.applyText("*****")
            edtInfo.applyText(Extensions.getJsonString(marketerObject, "info"))
            // Username is locked after each load; only the other fields' state comes from
            // onCreate.
            edtUserName.isEnabled = false

            // Kept for the eye button; it is never written into the field until that button is
            // tapped.
            password = Extensions.getJsonString(marketerObject, "pass")
            // The permissions arrive as a JSON string inside the response, so they are parsed a
            // second time before applyPermissions reads them.
            applyPermissions(AppUtils.parseJsonObject(Extensions.getJsonString(marketerObject, "permitions")))

            // The listener is attached only after a successful load, so the right-hand text does
            // nothing until the first response. Each reload replaces the listener with one that
            // holds the new username and name.
            bottomView.txtRight.setOnClickListener {

                showMarketerActionDialog(
                    self,
                    marketerId,
                    Extensions.getJsonString(marketerObject, "marketer_username"),
                    Extensions.getJsonString(marketerObject, "marketer_name")
                )
            }
        }
    }


    /**
     * Placed in the companion so other screens can open the same shortcut sheet with just an
     * Activity and the marketer's id, username and name, without needing an ActivityViewMarketer
     * instance.
     */
    companion object {
        fun showMarketerActionDialog(
            activity: Activity,
            marketerId: Long,
            username: String,
            name: String,
        ) {
            // Inflates the shared selector dialog layout with no parent, sets its title and
            // appends four titled rows to its lytAll container, each starting one screen.
            // showBottomSheet then displays the finished view through the DialogBuilder.
            val dialogBuilder = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(
                R.layout.dlg_my_selector, null
            )
            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            txtTitle.text = activity.getString(R.string.marketer_reports)

            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)

            // The reports row passes username, name and id as extras.
            AppUtils.addTitledRow(
                activity, lytAll, activity.getString(R.string.salaries),
                activity.getString(R.string.view_detail)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityReport::class.java
                    ).putExtra("username", username)
                        .putExtra("name", name)
                        .putExtra("marketer_id", marketerId)
                )
            }

            // Last changes receives only the username, with no id or name.
            AppUtils.addTitledRow(
                activity, lytAll, activity.getString(R.string.last_chages),
                activity.getString(R.string.view_detail)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityLastChanges::class.java
                    ).putExtra("username", username)
                )
            }

            // Settlement opens the pay/receive form with marketer_id and name as extras.
            AppUtils.addTitledRow(
                activity, lytAll, activity.getString(R.string.acount_settlement),
                activity.getString(R.string.financial)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityAddOrEditPayRecive::class.java
                    ).putExtra("marketer_id", marketerId).putExtra("name", name)
                )
            }
            // The cheques row sends the same two extras as settlement, to ActivityMarketerPayes.
            AppUtils.addTitledRow(
                activity, lytAll, activity.getString(R.string.cheques),
                activity.getString(R.string.view_detail)
            ) {
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityMarketerPayes::class.java
                    ).putExtra("marketer_id", marketerId).putExtra("name", name)
                )
            }
            // Every row is added before this call, so the sheet opens complete.
            AppUtils.showBottomSheet(activity, dialogBuilder, view)
        }
    }
}
