/*
 * Lets an admin edit the header and footer text of three SMS templates (sale, payment received and
 * account balance), preview each template and send the draft to the server for approval. onCreate
 * builds every view in code, wires text watchers to the preview builders, then calls loadDraft.
 * loadDraft fills maxLength, the server-side message bodies, the edit texts, the checkboxes and
 * the approval status lines. Pressing the bottom button runs onConfirmed, which posts all six
 * texts and three flags back. Each pattern preview joins a header, a body from the server and a
 * footer, so the body fields must be loaded for the preview to be complete.
 */
package ir.zallemex.supermarket.draft

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountManager
import app.marketer.PermissionManager as Permissions
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONObject
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions.Companion.getJsonInt
import tools.Extensions.Companion.getJsonString
import tools.Extensions.Companion.toCleanText
import tools.Extensions.Companion.toSimpleText
import tools.activity.SecureBaseActivity
import tools.activity.login.ActivityViewAccount
import tools.custom_views.MyEditText
import widgets.ExpandableSection
import widgets.FormViews
import widgets.MessageBar

@Suppress("unused")
class ActivitySmsPanelDraft : SecureBaseActivity() {
    /**
     * Header, footer and status views are lateinit and assigned only in onCreate, so the preview
     * and load methods must not run before onCreate has created them.
     */
    lateinit var edtDebtFooter: MyEditText
    lateinit var chkAttachDebtForSell: CheckBox
    lateinit var chkAttachLink: CheckBox
    lateinit var chkAttachDebtForRecive: CheckBox
    lateinit var txtSellStatus: TextView
    lateinit var txtReciveStatus: TextView
    lateinit var txtDebtStatus: TextView
    lateinit var lytAll: LinearLayout
    lateinit var txtSellPattern: TextView
    lateinit var edtSellHeader: MyEditText
    lateinit var edtSellFooter: MyEditText
    lateinit var txtRecivePattern: TextView
    lateinit var edtReciveHeader: MyEditText
    lateinit var edtReciveFooter: MyEditText
    lateinit var txtDebtPattern: TextView
    lateinit var edtDebtHeader: MyEditText
    /**
     * Limit for each header or footer field. The editors are built with this value of 35, then
     * loadDraft replaces it with the server's max_lenght and applies it to all six editors.
     */
    private var maxLength: Int = 35
    /**
     * Message bodies come from the server and sit between a header and a footer in the previews.
     * They stay empty until loadDraft succeeds, so an early preview shows only the header and
     * footer separated by blank lines.
     */
    private var sellBody: String = ""
    private var reciveBody: String = ""
    private var debtBody: String = ""

    // برگشت
    public override fun onBackPressed() {
        // isPhotoTaken is read from the base activity. When it is set, leaving goes through the
        // exit dialog instead of closing straight away.
        if (isPhotoTaken) {
            showExitDialog()
        } else super.onBackPressed()
    }

    // ذخیره پیش نویس
    public override fun onConfirmed() {
        // The loading dialog is created before the request is queued and dismissed in both the
        // success and error listeners, so every outcome closes it.
        val dialog = AppUtils.createLoadingDialog(this)
        val listener = Response.Listener<String> onResponse@{ response ->
            AppUtils.dismissSafely(dialog)
            swipeRefreshLayout.isRefreshing = false
            // The server may answer with the plain strings "error" or "phone_number_not_verified"
            // instead of JSON. Both are checked before parsing, and each returns early with its
            // own dialog.
            if (response == "error") {
                AppDialogs.showTwoButtonDialogWithDefaults(
                    this,
                    getString(R.string.dialog_title_error),
                    getString(R.string.error_server_process)
                )
                return@onResponse
            }
            if (response == "phone_number_not_verified") {
                AppDialogs.showTwoButtonDialogWithDefaults(
                    this,
                    getString(R.string.dialog_title_error),
                    "شماره موبایل شما در حساب کاربری تایید نشده. لطفا شماره موبایل خود را تایید کنید و دوباره تلاش کنید.",
                    "برو به حساب کاربری",
                    "",
                    onPositiveClick = { startActivity(Intent(this@ActivitySmsPanelDraft, ActivityViewAccount::class.java)) })
                return@onResponse
            }
            val obj: JSONObject = AppUtils.parseJsonObject(response)
            val result = obj.getJsonString( "result")
            var message = obj.getJsonString( "message")
            // On success the activity finishes first. The confirmation dialog is handed to
            // registerCallback, which passes the lambda an activity to show it on.
            if (result == "successful") {
                finish()
                registerCallback { activity ->
                    AppDialogs.showTwoButtonDialogWithDefaults(activity, "ذخیره پیش نویس",
                        "پیش نویس با موفقیت ذخیره شد.\nلطفا تا تایید قالب منتظر بمانید.")
                }
            } else {
                // If the server reports failure without a message, the generic server-process
                // error text is shown, so the dialog is never blank.
                if (message.isEmpty())
                    message = getString(R.string.error_server_process)
                AppDialogs.showTwoButtonDialogWithDefaults(
                    this,
                    getString(R.string.dialog_title_error),
                    message
                )
            }
        }
        val errorListener = Response.ErrorListener { error ->
            AppUtils.dismissSafely(dialog)
            AppUtils.showVolleyError(this, error)
        }
        // Form values are read inside getParams, when the request body is built, rather than being
        // copied when the object is created. Credentials come from AccountManager on each call.
        val req = object : JsonPostRequest(Request.Method.POST, "https://www.shop-server.example/app/supermarket/sms.php", listener, errorListener) {
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "set_sms_panel_draft"
                params["username"] = AccountManager.getUserName()
                params["password"] = AccountManager.getPassword()
                params["sell_header"] = edtSellHeader.string
                params["sell_footer"] = edtSellFooter.string
                // Checkbox states go to the server as "1" or "0". loadDraft reads attach_debt back
                // with the same string encoding.
                params["debt_in_sell"] = if (chkAttachDebtForSell.isChecked) "1" else "0"
                params["attach_link"] = if (chkAttachLink.isChecked) "1" else "0"
                params["recive_header"] = edtReciveHeader.string
                params["recive_footer"] = edtReciveFooter.string
                params["debt_in_recive"] = if (chkAttachDebtForRecive.isChecked) "1" else "0"
                params["debt_header"] = edtDebtHeader.string
                params["debt_footer"] = edtDebtFooter.string
                return params
            }
        }

        // Volley retry policy: a 180000 ms (three-minute) timeout, zero retries and a backoff
        // multiplier of 1, so a slow save is never sent twice.
        req.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1f))
        SupermarketApp.instance.addToRequestQueue(req, "")
    }

    /**
     * This is a nested class, not an inner one, so it holds no reference to the activity. It sends
     * only the get_sms_panel_draft action and the account credentials, and the caller supplies
     * both listeners.
     */
    class GetDraftRequest internal constructor(listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        JsonPostRequest(Request.Method.POST, "https://www.shop-server.example/app/supermarket/sms.php", listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "get_sms_panel_draft"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            return params
        }
    }

    // گرفتن پیش نویس
    fun loadDraft() {
        val dialog = AppUtils.createLoadingDialog(this)
        // The form is hidden while the draft loads. It becomes visible again only after a response
        // other than "error", so after a network failure it stays hidden until a pull-to-refresh
        // reloads it.
        lytAll.visibility = View.GONE
        val req: JsonPostRequest = GetDraftRequest(
            onResponse@{ response ->
                swipeRefreshLayout.isRefreshing = false
                AppUtils.dismissSafely(dialog)
                if (response == "error") {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        this, getString(R.string.dialog_title_error), getString(R.string.error_server_process)
                    )
                    // A server "error" closes the screen after showing the dialog, because there
                    // is no draft data to edit.
                    finish()
                    return@onResponse
                }
                lytAll.visibility = View.VISIBLE
                swipeRefreshLayout.isRefreshing = false
                val obj: JSONObject = AppUtils.parseJsonObject(response)
                // The key is spelled max_lenght, exactly as the server returns it. The value
                // limits every header and footer editor.
                maxLength = obj.getJsonInt("max_lenght")
                sellBody = obj.getJsonString("sell_body")
                reciveBody = obj.getJsonString("recive_body")
                debtBody = obj.getJsonString("debt_body")
                edtSellHeader.setMaxLenght(maxLength)
                edtSellFooter.setMaxLenght(maxLength)
                edtReciveHeader.setMaxLenght(maxLength)
                edtReciveFooter.setMaxLenght(maxLength)
                edtDebtHeader.setMaxLenght(maxLength)
                edtDebtFooter.setMaxLenght(maxLength)
                // The previews are rebuilt here so the new body texts show even for sections whose
                // header and footer the server did not send.
                updateSellPreview()
                updateRecivePreview()
                updateDebtPreview()
                // sell
                val sellObj = AppUtils.getOptJsonObject(obj, "sell")
                // A missing section gives an empty object, whose text "{}" is only 2 characters,
                // so it counts as absent. Any object with at least one entry is longer than 5
                // characters and counts as present. When a section is absent, the default header
                // and footer from onCreate stay in place.
                val sellExists = sellObj.toString().length > 5
                if (sellExists) {
                    edtSellHeader.setText(sellObj.getJsonString("header"))
                }
                if (sellExists) {
                    edtSellFooter.setText(sellObj.getJsonString("footer"))
                }
                val sellAccepted = sellObj.getJsonString("is_valid")
                val sellDescription = sellObj.getJsonString("message")
                // attach_link is compared as an int with 1, while attach_debt on the next lines is
                // compared as the string "1". Both checkboxes are set even when the section is
                // absent.
                val sellAttachLink = sellObj.getJsonInt("attach_link") == 1
                chkAttachLink.setCheckedImmediately(sellAttachLink)
                val attachDebt = sellObj.getJsonString("attach_debt") == "1"
                chkAttachDebtForSell.setCheckedImmediately(attachDebt)
                // Status selection, in order: no saved section shows the write-and-save
                // instruction; is_valid "1" shows the approved text in green; is_valid "0" shows
                // the not-approved text; otherwise the server message is shown if there is one;
                // otherwise the status is empty. Example: present, is_valid "" and message "x"
                // gives the status "x".
                if (!sellExists) {
                    txtSellStatus.text = Html.fromHtml("متن مورد نظر را در فیلدهای بالا بنویسید و ذخیره کنید. سپس صبر کنید تا تایید انجام شود.")
                } else if (sellAccepted == "1") {
                    txtSellStatus.text = Html.fromHtml("تایید شده".toCleanText())
                    txtSellStatus.setTextColor(getColorOf(R.color.green))
                } else if (sellAccepted == "0") {
                    txtSellStatus.text = Html.fromHtml("تایید نشده".toCleanText().toSimpleText())
                } else if (sellDescription.count() > 0) {
                    txtSellStatus.text = Html.fromHtml(sellDescription.toSimpleText().toCleanText())
                } else {
                    txtSellStatus.text = ""
                }
                // recive
                val reciveObj = AppUtils.getOptJsonObject(obj, "recive")
                val reciveExists = reciveObj.toString().length > 5
                if (reciveExists)
                    edtReciveHeader.setText(reciveObj.getJsonString( "header"))
                if (reciveExists)
                    edtReciveFooter.setText(reciveObj.getJsonString( "footer"))
                val reciveAccepted = reciveObj.getJsonString( "is_valid")
                val reciveDescription = reciveObj.getJsonString( "message")
                val attachDebtRecive = reciveObj.getJsonString("attach_debt") == "1"
                chkAttachDebtForRecive.setCheckedImmediately(attachDebtRecive)
                if (!reciveExists) {
                    txtReciveStatus.text = Html.fromHtml("متن مورد نظر را در فیلدهای بالا بنویسید و ذخیره کنید. سپس صبر کنید تا تایید انجام شود.")
                } else if (reciveAccepted == "1") {
                    txtReciveStatus.text = Html.fromHtml("تایید شده".toCleanText())
                    txtReciveStatus.setTextColor(getColorOf(R.color.green))
                } else if (reciveAccepted == "0") {
                    txtReciveStatus.text = Html.fromHtml("تایید نشده".toCleanText().toSimpleText())
                } else if (reciveDescription.count() > 0) {
                    txtReciveStatus.text = Html.fromHtml(reciveDescription.toSimpleText().toCleanText())
                } else {
                    txtReciveStatus.text = ""
                }
                // debt
                val debtObj = AppUtils.getOptJsonObject(obj, "debt")
                val debtExists = debtObj.toString().length > 5
                if (debtExists) {
                    edtDebtHeader.setText(debtObj.getJsonString( "header"))
                }
                if (debtExists) {
                    edtDebtFooter.setText(debtObj.getJsonString("footer"))
                }
                val debtAccepted = debtObj.getJsonString("is_valid")
                val debtDescription = debtObj.getJsonString( "message")
                if (!debtExists) {
                    txtDebtStatus.text = Html.fromHtml("متن مورد نظر را در فیلدهای بالا بنویسید و ذخیره کنید. سپس صبر کنید تا تایید انجام شود.")
                } else if (debtAccepted == "1") {
                    txtDebtStatus.text = Html.fromHtml("تایید شده".toCleanText())
                    txtDebtStatus.setTextColor(getColorOf(R.color.green))
                } else if (debtAccepted == "0") {
                    txtDebtStatus.text = Html.fromHtml("تایید نشده".toCleanText().toSimpleText())
                } else if (debtDescription.count() > 0) {
                    txtDebtStatus.text = Html.fromHtml(debtDescription.toSimpleText().toCleanText())
                } else {
                    txtDebtStatus.text = ""
                }
            }) { error ->
            swipeRefreshLayout.isRefreshing = false
            AppUtils.dismissSafely(dialog)
            AppUtils.showVolleyError(this, error)
        }
        // The same three-minute timeout with no retries as the save request.
        req.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1f))
        SupermarketApp.instance.addToRequestQueue(req, "")
    }

    fun updateDebtPreview() {
        // Joins the parts with newlines. Example: header "A", body "B" and footer "C" give
        // "A\nB\nC".
        txtDebtPattern.text = edtDebtHeader.string + "\n" + debtBody + "\n" + edtDebtFooter.string
    }

    fun updateRecivePreview() {
        txtRecivePattern.text = edtReciveHeader.string + "\n" + reciveBody + "\n" + edtReciveFooter.string
    }

    fun updateSellPreview() {
        txtSellPattern.text = edtSellHeader.string + "\n" + sellBody + "\n" + edtSellFooter.string
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ac_sms_panel_draft)
        // lytAll must be assigned before the sections are built, because every intro text and
        // section is added into it. loadDraft also toggles its visibility.
        lytAll = findViewById(R.id.lyt_all)
        setHeaderTitle("متن پیش نویس سامانه پیامکی")
        super.setTitleResId(R.string.url_sms)
        super.bottomView.txtRight.visibility = View.GONE
        // Non-admins get showErrorAndExit. The rest of onCreate below still builds the form.
        if (!Permissions.isAdmin())
            showErrorAndExit()
        FormViews.createTextView(self, lytAll,
            "ابتدا موارد زیر را مطالعه نمایید.".toCleanText(),
            gravity = Gravity.START)
        val readMore = FormViews.createTextView(self, lytAll,
            getString(R.string.first_read_fowllowing_items),
            gravity = Gravity.START)
        readMore.textSize = AppUtils.getDimension(R.dimen.sp05)
        readMore.setBackgroundResource(R.drawable.bg_gray_round1_elevation0)
        val padding = AppUtils.getDimension2(R.dimen.padding3).toInt()
        readMore.setPadding(padding, padding, padding, padding)
        //// بخش فروش
        var sectionSell = ExpandableSection(this@ActivitySmsPanelDraft, lytAll,
            headerText = getString(R.string.fangoo_write_sms_content), isExpanded = true)
        // The editors start with the field default of 35 characters, and loadDraft later raises or
        // lowers the limit. The setText defaults below are replaced only if the server returns
        // that section.
        edtSellHeader = MyEditText(self, sectionSell.lytBody, "", "ابتدای پیامک", lines = 3, maxLength = maxLength)
        edtSellFooter = MyEditText(self, sectionSell.lytBody, "", "انتهای پیامک", lines = 3, maxLength = maxLength)
        edtSellHeader.setText("با تشکر از خرید شما")
        edtSellFooter.setText("فروشگاه سیب - 0912345678")
        chkAttachDebtForSell = FormViews.createCheckBox(this, sectionSell.lytBody, "ضمیمه کردن بدهی کلی")
        chkAttachLink = FormViews.createCheckBox(this, sectionSell.lytBody, "ضمیمه کردن لینک فاکتور")
        // The invoice-link option is shown only when PremiumManager.isPremiumServer is true. Its
        // checked state is still loaded and sent either way.
        if (!PremiumManager.isPremiumServer)
            chkAttachLink.visibility = View.GONE
        MessageBar(this, sectionSell.lytBody, color = getColorOf(R.color.dividerColor))
        FormViews.createTextView(this, sectionSell.lytBody, "نمونه پیامک فروش: ".toCleanText())
        txtSellPattern = FormViews.createTextView(this, sectionSell.lytBody, "")
        MessageBar(this, sectionSell.lytBody, color = getColorOf(R.color.dividerColor))
        txtSellStatus = FormViews.createTextView(this, sectionSell.lytBody, "", gravity = Gravity.CENTER)
        //// بخش دریافت
        var sectionRecive = ExpandableSection(this@ActivitySmsPanelDraft, lytAll,
            headerText = getString(R.string.raazpay_write_sms_content), isExpanded = true)

        edtReciveHeader = MyEditText(self, sectionRecive.lytBody, "", "ابتدای پیامک", lines = 3, maxLength = maxLength)
        edtReciveFooter = MyEditText(self, sectionRecive.lytBody, "", "انتهای پیامک", lines = 3, maxLength = maxLength)
        edtReciveHeader.setText("با تشکر از پرداخت شما")
        edtReciveFooter.setText("فروشگاه سیب - 0912345678")
        chkAttachDebtForRecive = FormViews.createCheckBox(this, sectionRecive.lytBody, "ضمیمه کردن بدهی کلی")
        MessageBar(this, sectionRecive.lytBody, color = getColorOf(R.color.dividerColor))
        FormViews.createTextView(this, sectionRecive.lytBody, "نمونه پیامک دریافت: ".toCleanText())
        txtRecivePattern = FormViews.createTextView(this, sectionRecive.lytBody, "")
        MessageBar(this, sectionRecive.lytBody, color = getColorOf(R.color.dividerColor))
        txtReciveStatus = FormViews.createTextView(this, sectionRecive.lytBody, "", gravity = Gravity.CENTER)
        //// بخش تصفیه حساب
        var sectionFinance = ExpandableSection(this@ActivitySmsPanelDraft, lytAll,
            headerText = getString(R.string.sms_debt_title), isExpanded = true)

        edtDebtHeader = MyEditText(self, sectionFinance.lytBody, "", "ابتدای پیامک", lines = 3, maxLength = maxLength)
        edtDebtFooter = MyEditText(self, sectionFinance.lytBody, "", "انتهای پیامک", lines = 3, maxLength = maxLength)
        edtDebtHeader.setText("با تشکر از شما")
        edtDebtFooter.setText("فروشگاه سیب - 0912345678")
        FormViews.createTextView(this, sectionFinance.lytBody, "نمونه پیامک مانده حساب: ".toCleanText())
        txtDebtPattern = FormViews.createTextView(this, sectionFinance.lytBody, "")
        MessageBar(this, sectionFinance.lytBody, color = getColorOf(R.color.dividerColor))
        txtDebtStatus = FormViews.createTextView(this, sectionFinance.lytBody, "", gravity = Gravity.CENTER)
        // به روز رسانی نمونه پیامک
        edtSellFooter.addWorkWatcher { updateSellPreview() }
        edtSellHeader.addWorkWatcher { updateSellPreview() }
        edtReciveHeader.addWorkWatcher { updateRecivePreview() }
        edtReciveFooter.addWorkWatcher { updateRecivePreview() }
        edtDebtFooter.addWorkWatcher { updateDebtPreview() }
        edtDebtHeader.addWorkWatcher { updateDebtPreview() }
        // دکمه
        bottomView.cardView.setOnClickListener { v: View -> onConfirmed() }
        // The first load runs after all views and watchers are in place, because its listener
        // writes to every section. Pull-to-refresh repeats the same request.
        loadDraft()
        swipeRefreshLayout.setOnRefreshListener { loadDraft() }
    }
}
