/*
 * Lists an admin's sent SMS messages page by page from one server endpoint, shows the remaining
 * SMS credit, and sends debt-balance SMS to a chosen set of persons one at a time. loadList posts
 * action sms_list with the current pageIndex. onListLoaded then appends unseen messages, advances
 * pageIndex and refreshes SmsAdapter, whose extra last row calls loadList again; swipe-to-refresh
 * clears the list and resets pageIndex to 0 first. Tapping a message posts check_sms through
 * CheckSmsRequest and shows the details in a dialog. For sending, pickPersons fills
 * selectedPersons and showSendDialog starts a sendNext/onSendResult chain that sends to the head
 * of that list, removes it on success and stops at the first failure.
 */
package tools.sms_panel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.AccountManager
import app.marketer.PermissionManager as Permissions
import app.person.balance.PersonDao
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.makeramen.roundedimageview.RoundedImageView
import dialog.DialogBuilder
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.draft.ActivitySmsPanelDraft
import network.JsonPostRequest
import org.json.JSONObject
import sms.SmsSender
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyRecyclerView
import tools.my_selector.other.ActivitySelectList
import widgets.FormViews

class ActivitySmsPanel : SecureBaseActivity() {

    companion object {
        /**
         * Both the list request and CheckSmsRequest post to this one endpoint and are told apart
         * only by their "action" parameter.
         */
        private const val URL_SMS = "https://www.shop.example/app/supermarket/sms.php"
    }

    /**
     * Inner, so it reads the activity's messages list directly. It always reports one row more
     * than there are messages; that trailing row is the "more" row.
     */
    inner class SmsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * With zero messages this is still 1, so there is a single row that bindItem leaves
         * unbound.
         */
        override fun getItemCount(): Int = messages.size + 1

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // getItemViewType is not overridden, so viewType arrives here as RecyclerView's
            // default 0. Every branch returns an SmsViewHolder, which the cast in onBindViewHolder
            // relies on.
            return when {
                messages.isEmpty() -> {
                    val view = LayoutInflater.from(this@ActivitySmsPanel)
                        .inflate(R.layout.lyt_holder, parent, false)
                    SmsViewHolder(view)
                }

                viewType == messages.size -> {
                    val view = FormViews.createEndText(this@ActivitySmsPanel, "test")
                    SmsViewHolder(view)
                }

                else -> {
                    val view = LayoutInflater.from(this@ActivitySmsPanel)
                        .inflate(R.layout.lyt_holder, parent, false)
                    SmsViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            bindItem(holder as SmsViewHolder, position)
        }

        fun bindItem(holder: SmsViewHolder, position: Int) {
            // With no messages the lone row keeps its inflated layout, with no text and no click
            // listener.
            if (messages.size == 0) return

            // the last row loads the next page
            if (position == messages.size) {
                holder.titleView.text = "بیشتر"
                holder.titleView.gravity = Gravity.CENTER
                // Holders are recycled, so a holder that last showed a message date is cleared
                // here before it serves as the "more" row.
                holder.dateView.text = ""
                holder.container.setOnClickListener { reloadOnClick(this@ActivitySmsPanel, it) }
                return
            }

            // This resets the centering that a recycled holder may carry from having been the
            // "more" row.
            holder.titleView.gravity = Gravity.RIGHT
            val item = messages[position]

            // Known draft keys get a label suffix in the title; any other key, including an empty
            // one, adds nothing.
            val status = when (item.draftKey) {
                "debt" -> "(مانده حساب)"
                "recive" -> "(دریافت)"
                "sell" -> "(فروش)"
                else -> ""
            }

            // The title reads "name | mobile label". Html.fromHtml renders any markup produced by
            // the name or the compact label.
            holder.titleView.text = Html.fromHtml(
                PersonDao.getName(item.personId) + " | " + item.mobile + " " +
                    Extensions.toCompactText(status)
            )

            // The server sends seconds, and the formatter takes milliseconds; for example, 1000
            // becomes 1000000.
            val dateText = AppUtils.formatPersianDateTime(item.sendDate * 1000)
            holder.dateView.text = Html.fromHtml(
                "زمان ارسال: " + AppUtils.wrapSmallFont("(" + AppUtils.formatDateTimeAgo(dateText) + ")")
            )
            // Each message row asks the server for that message's status by its messageId instead
            // of using the locally parsed fields.
            holder.container.setOnClickListener { onItemClick(this@ActivitySmsPanel, item, it) }
        }

        private fun reloadOnClick(activity: ActivitySmsPanel, view: View) {
            // Requests the page at pageIndex, which onListLoaded has already moved past the last
            // page it loaded.
            activity.loadList()
        }

        private fun onItemClick(activity: ActivitySmsPanel, item: MessageItem, view: View) {
            activity.checkSmsStatus(item.messageId)
        }

        /**
         * Looks up every view of lyt_holder, but bindItem only writes container, titleView and
         * dateView.
         */
        inner class SmsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val container: LinearLayout = itemView.findViewById<LinearLayout>(R.id.container)
            val titleView: TextView = itemView.findViewById<TextView>(R.id.txtTitle)
            private val summaryView: TextView = itemView.findViewById<TextView>(R.id.txtSummary)
            val dateView: TextView = itemView.findViewById<TextView>(R.id.txtDate)
            private val statusView: TextView = itemView.findViewById<TextView>(R.id.txtStatus)
            private val avatarView: RoundedImageView = itemView.findViewById<RoundedImageView>(R.id.iv)

            init {
                itemView.findViewById<View>(R.id.flyt).visibility = View.GONE
                titleView.tag = "m"
                // Fonts are applied once per holder when it is created, not again on every bind.
                AppUtils.applyFontToViews(container)
            }
        }
    }

    /**
     * One row of the sms_list response. sendDate and deliveryDate hold epoch seconds.
     */
    class MessageItem {
        var messageId: Long = 0
        var text: String = ""
        var mobile: String = ""
        var draftKey: String = ""
        var cost: Double = 0.0
        var sendDate: Long = 0
        var deliveryDate: Long = 0
        var deliveryState: Int = 0
        var personId: Long = 0
    }

    lateinit var txtRemining: TextView
    lateinit var lytAll: LinearLayout
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: SmsAdapter
    /**
     * The next page to request. Only this class writes it: each successful load advances it, and
     * refreshList resets it to 0.
     */
    var pageIndex = 0
        private set
    /**
     * Filled only by onListLoaded, which skips any messageId already present; refreshList empties
     * it.
     */
    val messages = ArrayList<MessageItem>()
    /**
     * Ids of the persons still to be sent to. The send chain consumes it from the front, and
     * cancelling clears it.
     */
    lateinit var selectedPersons: ArrayList<Long>

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_panel)
        setHeaderTitle("سامانه پیامکی")

        if (!Permissions.isAdmin()) {
            showErrorAndExit()
        }

        selectedPersons = ArrayList()
        lytAll = findViewById<LinearLayout>(R.id.lytAll)
        recyclerView = findViewById<MyRecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = SmsAdapter()
        recyclerView.setAdapter(mAdapter)

        swipeRefreshLayout.isEnabled = true

        swipeRefreshLayout.setOnRefreshListener { refreshList(this) }

        // This runs before txtRemining is assigned below. Volley delivers the response later on
        // the main thread, after onCreate has returned, so onListLoaded finds txtRemining set.
        loadList()

        lytAll.gravity = Gravity.CENTER
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        // Index 0 places the credit text, buttons and guide above whatever lytAll already holds.
        lytAll.addView(layout, 0)

        txtRemining = FormViews.createTextView(
            this,
            null,
            "",
            R.color.blackishGreen,
            AppUtils.getDimension2(R.dimen.font_size_lyt),
            Gravity.CENTER
        )
        layout.addView(txtRemining)
        // setPadding takes pixels, so these are 30 px and are not scaled by density.
        txtRemining.setPadding(30, 30, 30, 30)

        MyBtn(
            this,
            layout,
            MyBtn.getTypeText(),
            getString(R.string.draft),
            R.string.lytbtnrep
        ) { openDraftPage(this) }

        // Starts the flow of picking persons, confirming, and then the sequential send in
        // showSendDialog.
        MyBtn(
            this,
            layout,
            MyBtn.getTypeText(),
            getString(R.string.send_to_debt_person),
            R.string.lytbtnrec
        ) { pickPersons(this) }

        val descView = FormViews.createTextView(
            this,
            null,
            getString(R.string.sms_guid),
            R.color.blackishGreen,
            AppUtils.getDimension2(R.dimen.size_text_desc),
            Gravity.CENTER
        )
        layout.addView(descView)
        descView.setPadding(30, 30, 30, 5)

        bottomView.txtRight.visibility = View.VISIBLE
        // The bottom bar's right text opens the bottom-sheet menu built in showDraftMenu.
        bottomView.txtRight.setOnClickListener { onRightTextClick(this, it) }
    }

    fun loadList() {
        val progressDialog = AppUtils.createLoadingDialog(this)

        // An anonymous subclass, so getParams reads pageIndex when Volley builds the request body
        // rather than when the object is created.
        val request = object : JsonPostRequest(
            Request.Method.POST,
            URL_SMS,
            Response.Listener<String> { response -> onListLoaded(progressDialog, this@ActivitySmsPanel, response) },
            Response.ErrorListener { error -> onListError(progressDialog, this@ActivitySmsPanel, error) }
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params.put("action", "sms_list")
                params.put("part", "" + pageIndex)
                params.put("username", AccountManager.getUserName())
                params.put("password", AccountManager.getPassword())
                return params
            }
        }
        // Waits 180 seconds with zero retries; the multiplier of 1.0 has no effect with no
        // retries.
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Clearing first means the next response repopulates from page 0. The adapter is only notified
     * once that response arrives.
     */
    private fun refreshList(activity: ActivitySmsPanel) {
        activity.messages.clear()
        activity.pageIndex = 0
        activity.loadList()
    }

    private fun openDraftPage(activity: ActivitySmsPanel) {
        activity.startActivity(Intent(activity, ActivitySmsPanelDraft::class.java))
    }

    private fun pickPersons(activity: ActivitySmsPanel) {
        if (!Permissions.isAdmin()) {
            AppUtils.showMessage(activity, R.string.youDontHavePermissionForThis)
        } else {
            // The current selection is passed in as the picker's starting state, and the result
            // callback replaces it.
            ActivitySelectList.startForMultiSelect(
                activity,
                "person",
                0L,
                activity.selectedPersons
            ) { result -> onPersonsSelected(activity, result) }
        }
    }

    /**
     * The selection is replaced, not merged. For a result of 3 ids, "#" becomes the text of 3
     * after toCleanText and toSimpleText, and only "yes" continues to sending.
     */
    private fun onPersonsSelected(activity: ActivitySmsPanel, result: ArrayList<Long>) {
        activity.selectedPersons.clear()
        activity.selectedPersons.addAll(result)
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            "توجه",
            "آیا برای ارسال پیامک مانده حساب به # شخص مطمئن هستید؟".replace(
                "#",
                Extensions.toSimpleText(Extensions.toCleanText(result.size.toString()))
            ),
            "بله",
            "خیر"
        ) { sendSmsAction(activity) }
    }

    private fun sendSmsAction(activity: ActivitySmsPanel) {
        activity.showSendDialog()
    }

    private fun onRightTextClick(activity: ActivitySmsPanel, view: View) {
        activity.showDraftMenu(activity)
    }

    /**
     * Stops both the loading dialog and the refresh spinner. pageIndex is unchanged, so the "more"
     * row asks for the same page again.
     */
    private fun onListError(progressDialog: Dialog, activity: ActivitySmsPanel, error: VolleyError) {
        AppUtils.dismissSafely(progressDialog)
        activity.swipeRefreshLayout.isRefreshing = false
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Expects an object with "remining_sms" (credit as a number) and "array" (message objects).
     */
    private fun onListLoaded(progressDialog: Dialog, activity: ActivitySmsPanel, response: String) {
        AppUtils.dismissSafely(progressDialog)
        activity.swipeRefreshLayout.isRefreshing = false

        val json = AppUtils.parseJsonObject(response)
        val remining = Extensions.getJsonDouble(json, "remining_sms")
        activity.txtRemining.text = Html.fromHtml(
            " اعتبار باقیمانده: " + PriceFormatter.formatPlain(remining) + " پیامک"
        )

        val messagesArray = Extensions.getJsonJA(json, "array")
        var index = 0
        val length = messagesArray.length()

        while (index < length) {
            // Each entry is cast to JSONObject, so a non-object entry throws here.
            val jsonObject = messagesArray.get(index) as JSONObject
            val messageId = Extensions.getJsonLong(jsonObject, "messageId")

            // skip messages that are already listed
            var exists = false
            // A linear scan over everything already loaded, so a page of m entries costs m times
            // the list size.
            for (message in activity.messages) {
                if (message.messageId == messageId) {
                    exists = true
                    break
                }
            }

            // When a page overlaps what is already shown, for example if rows shifted on the
            // server between requests, the repeated ids are dropped.
            if (!exists) {
                val item = MessageItem()
                item.messageId = messageId
                item.text = Extensions.getJsonString(jsonObject, "messageText")
                item.mobile = Extensions.getJsonString(jsonObject, "mobile")
                item.draftKey = Extensions.getJsonString(jsonObject, "draft_key")
                item.cost = Extensions.getJsonDouble(jsonObject, "cost")
                item.sendDate = Extensions.getJsonLong(jsonObject, "sendDateTime")
                item.deliveryDate = Extensions.getJsonLong(jsonObject, "deliveryDateTime")
                item.deliveryState = Extensions.getJsonInt(jsonObject, "deliveryState")
                item.personId = Extensions.getJsonLong(jsonObject, "person_id")
                activity.messages.add(item)
            }

            index++
        }

        // Advances even when every entry was a duplicate or the array was empty. After pages 0 and
        // 1 load, the next request asks for part 2.
        activity.pageIndex++
        activity.mAdapter.notifyDataSetChanged()
    }

    fun checkSmsStatus(messageId: Long) {
        val progressDialog = AppUtils.createLoadingDialog(this)
        val request = CheckSmsRequest(
            messageId,
            Response.Listener<String> { response -> showMessageDetail(progressDialog, this, response) },
            Response.ErrorListener { error -> showCheckError(progressDialog, this, error) }
        )
        // The same 180-second, no-retry policy as the list request.
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    private fun showCheckError(progressDialog: Dialog, activity: ActivitySmsPanel, error: VolleyError) {
        AppUtils.dismissSafely(progressDialog)
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Unlike onListLoaded, this reads deliveryState as a string and formats dates with
     * formatDateTime.
     */
    private fun showMessageDetail(progressDialog: Dialog, activity: ActivitySmsPanel, response: String) {
        Log.i("ewfewfwef", response)
        AppUtils.dismissSafely(progressDialog)
        activity.swipeRefreshLayout.isRefreshing = false

        val json = AppUtils.parseJsonObject(response)
        val text = Extensions.getJsonString(json, "messageText")
        val sendDate = Extensions.getJsonLong(json, "sendDateTime")
        val deliveryDate = Extensions.getJsonLong(json, "deliveryDateTime")
        val state = Extensions.getJsonString(json, "deliveryState")
        val cost = Extensions.getJsonDouble(json, "cost")
        // A zero or negative timestamp means the time is not known, so that line is left blank
        // instead of showing a formatted epoch zero.
        val sendDateText = if (sendDate > 0L) AppUtils.formatDateTime(sendDate * 1000) else ""
        val deliveryDateText = if (deliveryDate > 0L) AppUtils.formatDateTime(deliveryDate * 1000) else ""

        var message = Extensions.toCleanText("متن پیام: ") + "\n" + text + "\n"
        message += "--------------------------------------------------\n"
        message += Extensions.toCleanText("زمان ارسال: ") + sendDateText + "\n"
        message += Extensions.toCleanText("زمان دریافت: ") + deliveryDateText + "\n"
        message += Extensions.toCleanText("وضعیت: ") + state + "\n"
        // Cost goes through PriceFormatter.format2, while the credit in onListLoaded uses
        // formatPlain.
        message += Extensions.toCleanText("هزینه: ") + PriceFormatter.format2(cost) + " پیامک \n"

        AppDialogs.showTwoButtonDialogWithDefaults(activity, "اطلاعات تکمیلی", message)
    }

    fun showSendDialog() {
        // Reached on a retry or any other call when nothing is left to send, and it opens no send
        // dialog.
        if (selectedPersons.size == 0) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                this,
                "توجه",
                "شخصی انتخاب نشده است."
            )
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.dialog_send_sms, null)
        val dialog = AppDialogs.createStyledDialog(this, dialogView)
        // Touching outside does not close the dialog. btnFinish dismisses it and also clears the
        // selection.
        dialog.setCanceledOnTouchOutside(false)

        // The dialog is shown only while the activity is not finishing, since showing a window for
        // a finishing activity can fail.
        if (!isFinishing) {
            dialog.show()
        }

        dialogView.findViewById<TextView>(R.id.txtTilte).setText(R.string.send_to_debt_person_t)
        dialogView.findViewById<View>(R.id.progress).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.btnFinish).setText(R.string.ok)
        // Clearing selectedPersons here also stops a send already in flight, because onSendResult
        // returns on an empty list.
        dialogView.findViewById<View>(R.id.btnFinish).setOnClickListener { onCancelSend(dialog, this, it) }

        // The chain starts right away, while fonts are applied to the dialog afterwards.
        sendNext(this, dialog, dialogView)
        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    private fun onCancelSend(dialog: Dialog, activity: ActivitySmsPanel, view: View) {
        dialog.dismiss()
        activity.selectedPersons.clear()
    }

    private fun sendNext(activity: ActivitySmsPanel, dialog: Dialog, dialogView: View) {
        // An empty list here means every person was sent to successfully. Cancelling never reaches
        // this point, because onSendResult returns first.
        if (activity.selectedPersons.size == 0) {
            AppDialogs.showTwoButtonDialogWithDefaults(activity, "توجه", "ارسال با موفقیت انجام شد.")
            dialog.dismiss()
            return
        }

        val txtOut = dialogView.findViewById<TextView>(R.id.txtOut)
        // Always the head of the queue; it is cast through Number before toLong.
        val personId = (activity.selectedPersons[0] as Number).toLong()
        txtOut.text = "ارسال به: " + PersonDao.getName(personId)

        // The callback reports only success or failure, and the chain continues from onSendResult.
        SmsSender.sendDebtSms(activity, (activity.selectedPersons[0] as Number).toLong()) { success ->
            onSendResult(activity, dialog, dialogView, success)
        }
    }

    // on success the first person is removed and the next one is sent
    private fun onSendResult(activity: ActivitySmsPanel, dialog: Dialog, dialogView: View, success: Boolean) {
        if (success) {
            // Guards against a cancel that cleared the list while this send was running. The chain
            // stops silently with no success dialog.
            if (activity.selectedPersons.size == 0) {
                return
            }
            // The head is removed only after a success. With [5, 8, 9], a success for 5 leaves [8,
            // 9] and sends to 8.
            activity.selectedPersons.removeAt(0)
            sendNext(activity, dialog, dialogView)
        } else {
            // On failure the failed person stays at the head. "Send again" calls showSendDialog,
            // which restarts from that person with all remaining ids.
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                "توجه",
                "ارسال با خطا مواجه شد.",
                "ارسال دوباره"
            ) { retrySend(activity) }
            dialog.dismiss()
        }
    }

    private fun retrySend(activity: ActivitySmsPanel) {
        activity.showSendDialog()
    }

    /**
     * Builds a bottom sheet whose single row opens the draft page and closes the sheet.
     */
    fun showDraftMenu(activity: Activity) {
        val dialogBuilder = DialogBuilder(activity)
        val dialogView = activity.layoutInflater.inflate(R.layout.lyt_bottom_dialog_menu, null)
        dialogView.findViewById<TextView>(R.id.title).text = activity.getText(R.string.selectDisplayMode)

        val itemContainer = dialogView.findViewById<LinearLayout>(R.id.lytAll)
        AppUtils.addTitledRow(
            activity,
            itemContainer,
            activity.getString(R.string.draft),
            activity.getString(R.string.manage_sms_draft)
        ) { openDraftFromDialog(activity, dialogBuilder) }

        AppUtils.showBottomSheet(activity, dialogBuilder, dialogView)
    }

    private fun openDraftFromDialog(activity: Activity, dialogBuilder: DialogBuilder) {
        // The draft activity is started first, then the sheet is dismissed.
        activity.startActivity(Intent(activity, ActivitySmsPanelDraft::class.java))
        dialogBuilder.dismiss()
    }

    /**
     * A nested class rather than an inner one, so it reaches URL_SMS through the companion and
     * gets messageId only through its constructor.
     */
    class CheckSmsRequest(
        private val messageId: Long,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(
        Request.Method.POST,
        URL_SMS,
        listener,
        errorListener
    ) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params.put("action", "check_sms")
            params.put("messageId", "" + messageId)
            params.put("username", AccountManager.getUserName())
            params.put("password", AccountManager.getPassword())
            return params
        }
    }
}
