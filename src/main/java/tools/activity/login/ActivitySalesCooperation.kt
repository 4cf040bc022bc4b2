/*
 * Runs the sales cooperation screen. It loads the user's transactions, balance, referral code and
 * stored bank card from one endpoint, lets the user register card details, and sends a withdrawal
 * request. Each network action takes the same path: check login and connectivity, store a loading
 * dialog in progressDialog, queue a POST request whose getParams adds an action name and the
 * session credentials, then dismiss that dialog and stop the swipe refresh in the response or
 * error handler. loadTransactions fills the shared transactions list that TransactionAdapter
 * reads, and sets cashBalance, minWithdraw and cardStatus, which requestWithdraw checks. Card
 * entry runs showCardInfoDialog, then showCardDialog, then onCardSubmitClick, then applyCardInfo.
 */
package tools.activity.login

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import app.account.AccountManager as SessionStore
import app.media.InputHelper
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONException
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.calender.CalendarDate
import tools.custom_views.MyEditText
import tools.custom_views.MyRecyclerView
import dialog.DialogBuilder

class ActivitySalesCooperation : SecureBaseActivity() {
    private val url = "https://www.shop-app.example/app/supermarket/actions.php"
    /**
     * Set from allCash on each load. A withdrawal is allowed only when this is at least
     * minWithdraw, and a value of 0 hides the cash layout.
     */
    private var cashBalance = 0L
    /**
     * Stays 0 until a load sets it. While it is 0, requestWithdraw returns silently, so the
     * withdraw button does nothing before the first successful load.
     */
    private var minWithdraw = 0L
    /**
     * Holds only the latest loading dialog. Each request replaces it, and handlers dismiss
     * whatever it holds when they run.
     */
    private var progressDialog: Dialog? = null
    private var recyclerView: MyRecyclerView? = null
    /**
     * Referral code from the last load, read by the copy and share handlers.
     */
    private var inventCode = ""
    private var inventCodeView: TextView? = null
    private var subUsersView: TextView? = null
    private var cashView: TextView? = null
    /**
     * Set after the server accepts a withdrawal. From then on, later loads in this activity do not
     * re-enable the withdraw button.
     */
    private var withdrawRequested = false

    /**
     * Last known card details. showCardDialog pre-fills its inputs from them, and applyCardInfo
     * compares against them to skip unchanged submissions.
     */
    private var cardNumber = ""
    private var ownerName = ""

    /**
     * These four values are compared with cardStatus, which is read from the is_accept field of
     * card_info.
     */
    private val statusUnregistered = 0
    private val statusUnchecked = 1
    private val statusVerified = 2
    private val statusRejected = 3
    private var cardStatus = statusUnregistered
    private lateinit var adapter: TransactionAdapter

    /**
     * Shared by the response handler and the adapter. Each load clears it and the response appends
     * to it.
     */
    val transactions = ArrayList<Transaction>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cooperation)
        
        recyclerView = findViewById(R.id.recyclerView)
        inventCodeView = findViewById(R.id.inventCode)
        subUsersView = findViewById(R.id.subUsers)
        cashView = findViewById(R.id.cash)

        setHeaderTitle("همکاری در فروش")

        findViewById<TextView>(R.id.tv_title).setText(R.string.cooperation_description)

        // onTransactionsResponse installs this same listener again after each load unless
        // withdrawRequested is set.
        findViewById<View>(R.id.btnWithdraw).setOnClickListener { requestWithdraw() }

        recyclerView?.setHasFixedSize(true)
        recyclerView?.setLayoutManager(LinearLayoutManager(this))
        adapter = TransactionAdapter()
        recyclerView?.setAdapter(adapter)

        // Pull to refresh reruns the full load, so the list is cleared and rebuilt.
        swipeRefreshLayout.setOnRefreshListener { loadTransactions() }

        findViewById<View>(R.id.btnCardInfo).setOnClickListener { showCardInfoDialog() }

        loadTransactions()
    }

    /**
     * Builds the card entry dialog and shows it first, then wires the inputs. The inputs can still
     * be filled after show because the view is the same object.
     */
    fun showCardDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_card_info, null)
        val dialog = AppDialogs.createStyledDialog(this, view)
        // Guard against showing a window on an activity that is closing.
        if (!isFinishing) dialog.show()

        val descriptionView = view.findViewById<TextView>(R.id.description)

        val shebaInput = view.findViewById<MyEditText>(R.id.sheba)
        val nameInput = view.findViewById<MyEditText>(R.id.name)
        
        shebaInput.setBgColorRes(R.color.green_500)
        nameInput.setBgColorRes(R.color.green_500)

        shebaInput.setHintDesc(getString(R.string.enter_card_number))
        nameInput.setHintDesc(getString(R.string.enter_card_holder))

        // Picks one of four explanatory texts by cardStatus. A value outside the four constants
        // leaves the layout's default text.
        if (cardStatus == statusUnregistered) {
            descriptionView.text = "لطفا اطلاعات زیر را به دقت وارد کنید و منتظر تایید آن بمانید.\nسپس میتوانید موجودی خود را برداشت کنید."
        } else if (cardStatus == statusVerified) {
            descriptionView.text = "اطلاعات شما تایید شده است.\nدر صورت تغییر باید تا تایید مجدد اطلاعات صبر کنید."
        } else if (cardStatus == statusRejected) {
            descriptionView.text = "اطلاعات شما تایید نشده است.\nلطفا اطلاعات خود را بررسی و مجدد اقدام کنید."
        } else if (cardStatus == statusUnchecked) {
            descriptionView.text = "اطلاعات شما بررسی نشده است.\nلطفا تا بررسی اطلاعات خود صبر کنید."
        }

        view.findViewById<View>(R.id.btnCancel).setOnClickListener { dialog.dismiss() }

        // The submit button goes through onCardSubmitClick validation before applyCardInfo sends
        // anything.
        view.findViewById<View>(R.id.btnPayment).setOnClickListener { onCardSubmitClick(shebaInput, nameInput, dialog, it) }

        InputHelper.showKeyboard(shebaInput.editText)

        // Pre-filling with the stored details means an unchanged resubmit only closes the dialog
        // in applyCardInfo.
        if (cardNumber.isNotEmpty()) shebaInput.setText(cardNumber)
        if (ownerName.isNotEmpty()) nameInput.setText(ownerName)

        AppUtils.applyFontToViews(view as ViewGroup)
    }

    fun loadTransactions() {
        if (!SessionStore.isLoggedIn()) return
        if (!AppUtils.isNetworkConnected()) {
            // No request is made on this path, so the refresh spinner has to be stopped here.
            swipeRefreshLayout.isRefreshing = false
            AppUtils.showToast(this, getString(R.string.error_check_connection))
            return
        }
        // Clearing before the request leaves the list empty while loading, and it stays empty if
        // the request fails.
        transactions.clear()
        adapter.notifyDataSetChanged()

        progressDialog = AppUtils.createLoadingDialog(this)
        val request = TransactionsRequest(url,
            Response.Listener<String> { response -> onTransactionsResponse(this, response) },
            Response.ErrorListener { error -> onTransactionsError(this, error) })
        // 15-second initial timeout with one retry.
        request.retryPolicy = DefaultRetryPolicy(15000, 1, 1.0f)
        SupermarketApp.instance.addToRequestQueue(request, "")
    }

    /**
     * Checks run in this order: data loaded, balance versus minimum, login, connectivity, then
     * card status. Only statusVerified gets past the card checks.
     */
    fun requestWithdraw() {

        if (minWithdraw == 0L) {
            return
        }
        // For example, a balance of 40000 with a minimum of 50000 shows a toast giving the
        // formatted minimum and sends nothing.
        if (cashBalance < minWithdraw) {
            AppUtils.showToast(this, "حداقل مبلغ برداشتی ${PriceFormatter.format2(minWithdraw)} تومان میباشد")
            return
        }
        if (!SessionStore.isLoggedIn()) return
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.error_check_connection))
            return
        }
        if (cardStatus == statusUnchecked) {
            AppUtils.showToast(this, "شماره کارت شما بررسی نشده است.")
            return
        } else if (cardStatus == statusRejected) {
            AppUtils.showToast(this, "شماره کارت شما تایید نشده است.")
            return
        } else if (cardStatus == statusUnregistered) {
            AppUtils.showToast(this, "شماره کارت ثبت نشده است.")
            return
        }

        progressDialog = AppUtils.createLoadingDialog(this)
        val request = WithdrawRequest(url,
            Response.Listener<String> { response -> onWithdrawResponse(this, response) },
            Response.ErrorListener { error -> onWithdrawError(this, error) })
        // A timed-out attempt is not retried, so the server receives this request at most once.
        request.retryPolicy = DefaultRetryPolicy(15000, 0, 1.0f)
        SupermarketApp.instance.addToRequestQueue(request, "")
    }

    /**
     * Opens a bottom sheet with a single titled option row, which leads to showCardDialog.
     */
    fun showCardInfoDialog() {
        val builder = DialogBuilder(this)
        val view = layoutInflater.inflate(R.layout.dialog_cooperation_card_info_options, null)
        view.findViewById<TextView>(R.id.tv_title).setText(R.string.cooperation_card_info_title)

        val optionsContainer = view.findViewById<LinearLayout>(R.id.optionsContainer)

        AppUtils.addTitledRow(self, optionsContainer, getString(R.string.cooperation_card_info_option), getString(R.string.cooperation_card_info_subtitle)) {
            showCardDialog()
        }
        AppUtils.showBottomSheet(self, builder, view)
    }

    fun applyCardInfo(dialog: Dialog?, cardNum: String, name: String) {
        if (!SessionStore.isLoggedIn()) return
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.error_check_connection))
            return
        }
        // If both values match the stored details, the dialog closes and no request is sent.
        if (cardNum == cardNumber && name == ownerName) {
            AppUtils.dismissSafely(dialog)
            return
        }
        // This is a second check after the 16-character length test in onCardSubmitClick.
        if (!AppUtils.isValidCardNumber(cardNum)) {
            AppUtils.showToast(this, "شماره کارت نامعتبر میباشد")
            return
        }

        this.progressDialog = AppUtils.createLoadingDialog(this)
        val request = ApplyCardRequest(cardNum, name, url,
            Response.Listener<String> { response -> onApplyCardResponse(this, dialog, cardNum, name, response) },
            Response.ErrorListener { error -> onApplyCardError(this, error) })
        request.retryPolicy = DefaultRetryPolicy(15000, 1, 1.0f)
        SupermarketApp.instance.addToRequestQueue(request, "")
    }

    /**
     * The POST body is the base parameters from buildRequestParams plus the action and the stored
     * user name and password.
     */
    private class TransactionsRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(1, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "readTransactions"
            params["userName"] = "" + SessionStore.getUserName()
            params["password"] = "" + SessionStore.getPassword()
            return params
        }
    }

    /**
     * Parses the load response into transactions and screen fields. A JSONException shows an error
     * toast, but the loading dialog and spinner are still cleared at the end.
     */
    private fun onTransactionsResponse(activity: ActivitySalesCooperation, response: String) {
        try {
            val jsonObj = AppUtils.parseJsonObjectSafe(response)
            val jsonArr = AppUtils.getOptJsonArray(jsonObj, "transactions")
            for (i in 0 until jsonArr.length()) {
                val json = jsonArr.getJSONObject(i)
                val transaction = Transaction()
                transaction.transactionId = AppUtils.getOptLong(json, "id")
                transaction.amount = AppUtils.getOptLong(json, "amount")
                transaction.trackingCode = AppUtils.getOptString(json, "tracking_code")
                transaction.payout = AppUtils.getOptInt(json, "is_payout") == 1
                // The date field is split on a space and then on hyphens. A value shaped "Y-M-D T"
                // gives year Y, month M, day D and time T.
                val dts = AppUtils.getOptString(json, "date").split(" ")
                val d = dts[0].split("-")
                val calendarDate = CalendarDate()
                // The month is passed one lower than in the text. The displayed date is rebuilt
                // from what CalendarDate reports after set.
                calendarDate.set(d[0].toInt(), d[1].toInt() - 1, d[2].toInt())
                transaction.date = "${calendarDate.year()}/${calendarDate.month()}/${calendarDate.day()}"
                transaction.time = dts[1]
                activity.transactions.add(transaction)
            }
            // These are read only after every row has parsed, so a bad row skips them through the
            // catch.
            activity.cashBalance = AppUtils.getOptLong(jsonObj, "allCash")
            activity.minWithdraw = AppUtils.getOptLong(jsonObj, "min_withdraw_money")
            if (activity.cashBalance != 0L) {
                activity.findViewById<View>(R.id.layoutCash).visibility = View.VISIBLE
                activity.cashView?.setText(Html.fromHtml(PriceFormatter.formatPlain(activity.cashBalance)))
            } else {
                activity.findViewById<View>(R.id.layoutCash).visibility = View.GONE
            }
            activity.inventCode = AppUtils.getOptString(jsonObj, "inventCode")
            activity.inventCodeView?.setText(Html.fromHtml(AppUtils.wrapBold("" + activity.inventCode)))
            activity.subUsersView?.setText(Html.fromHtml(AppUtils.wrapBold("" + AppUtils.getOptInt(jsonObj, "subUsers"))))
            // The copy and share listeners are installed only after a successful parse, so those
            // buttons do nothing before the first load.
            activity.findViewById<View>(R.id.copyCode).setOnClickListener { onCopyCodeClick(activity, it) }

            val json2 = AppUtils.getOptJsonObject(jsonObj, "card_info")
            activity.cardNumber = AppUtils.getOptString(json2, "card_num")
            activity.ownerName = AppUtils.getOptString(json2, "owner_name")
            activity.cardStatus = AppUtils.getOptInt(json2, "is_accept")
            // This re-enables withdrawal on each load unless a withdrawal was already accepted. It
            // also undoes the disabling done by onApplyCardResponse.
            if (!activity.withdrawRequested) {
                activity.findViewById<View>(R.id.btnWithdraw).isEnabled = true
                activity.findViewById<View>(R.id.btnWithdraw).setOnClickListener { activity.requestWithdraw() }
            }
            activity.findViewById<View>(R.id.btnShare).setOnClickListener { onShareClick(activity, it) }

            // The adapter is notified once, after all rows have been added.
            activity.adapter.notifyDataSetChanged()
        } catch (e: JSONException) {
            e.printStackTrace()
            AppUtils.showToast(activity, activity.getString(R.string.error_getting_info))
        }

        // Runs whether parsing succeeded or threw JSONException.
        activity.swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(activity.progressDialog)
    }

    private fun onCopyCodeClick(activity: ActivitySalesCooperation, v: View?) {
        AppUtils.copyToClipboard(activity, activity.inventCode)
        AppUtils.showToast(activity, activity.getString(R.string.code_copied))
    }

    private fun onShareClick(activity: ActivitySalesCooperation, v: View?) {
        AppUtils.shareText(activity, "از لینک زیر میتونی توی اپلیکیشن مدیریت فروشگاه ثبت نام کنی و فروشگاهتو هوشمند مدیریت کنی.\n${activity.inventCode}")
    }

    private fun onTransactionsError(activity: ActivitySalesCooperation, error: VolleyError) {
        AppUtils.dismissSafely(activity.progressDialog)
        AppUtils.showVolleyError(activity, error)
        activity.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Same parameters as the other requests, plus the card number and holder name held by this
     * instance.
     */
    private class ApplyCardRequest(private val cardNum: String, private val name: String, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(1, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "applyCardInfo"
            params["userName"] = "" + SessionStore.getUserName()
            params["password"] = "" + SessionStore.getPassword()
            params["cardNum"] = "" + cardNum
            params["name"] = "" + name
            return params
        }
    }

    /**
     * Only the exact bodies "ok" and "error" produce a message. Any other body just clears the
     * loading state.
     */
    private fun onApplyCardResponse(activity: ActivitySalesCooperation, dialog: Dialog?, cardNum: String, name: String, response: String) {
        if (response == "ok") {
            // The new card counts as unchecked, so withdrawal is blocked until a reload reports a
            // different status.
            activity.findViewById<View>(R.id.btnWithdraw).isEnabled = false
            activity.findViewById<View>(R.id.btnWithdraw).setOnClickListener(null)
            AppDialogs.showTwoButtonDialog(activity, "ثبت اطلاعات", "اطلاعات کارت بانکی با موفقیت ثبت شد.")
            AppUtils.dismissSafely(dialog)
            activity.cardNumber = cardNum
            activity.ownerName = name
            // Local state is updated without reloading, which keeps requestWithdraw and
            // showCardDialog consistent with the submission.
            activity.cardStatus = activity.statusUnchecked
        } else if (response == "error") {
            AppDialogs.showTwoButtonDialog(activity, "خطا در ثبت اطلاعات", "ثبت اطلاعات حساب بانکی با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.")
        }
        activity.swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(activity.progressDialog)
    }

    private fun onApplyCardError(activity: ActivitySalesCooperation, error: VolleyError) {
        error.printStackTrace()
        AppUtils.dismissSafely(activity.progressDialog)
        AppUtils.showVolleyError(activity, error)
        activity.swipeRefreshLayout.isRefreshing = false
    }

    private fun onCardSubmitClick(shebaInput: MyEditText, nameInput: MyEditText, dialog: Dialog, view: View) {
        // Digits are normalized and hyphens removed, so "1234-5678-9012-3456" becomes 16
        // characters and passes the length check.
        val cardNum = AppUtils.normalizeDigits(shebaInput.string).replace("-", "")
        val name = nameInput.string
        if (cardNum.length != 16) {
            AppUtils.showToast(this, "لطفا شماره کارت را وارد کنید")
            return
        }
        // Holder names shorter than four characters are rejected before any request.
        if (name.length < 4) {
            AppUtils.showToast(this, "لطفا نام دارنده کارت را وارد کنید")
            return
        }
        applyCardInfo(dialog, cardNum, name)
    }

    /**
     * Carries only the action and credentials; the server decides the amount.
     */
    private class WithdrawRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(1, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "askWithraw"
            params["userName"] = "" + SessionStore.getUserName()
            params["password"] = "" + SessionStore.getPassword()
            return params
        }
    }

    /**
     * On "ok", withdrawal is locked for this activity and the header switches to the second
     * description text.
     */
    private fun onWithdrawResponse(activity: ActivitySalesCooperation, response: String) {
        if (response == "ok") {
            activity.withdrawRequested = true
            activity.findViewById<View>(R.id.btnWithdraw).isEnabled = false
            activity.findViewById<View>(R.id.btnWithdraw).setOnClickListener(null)
            AppDialogs.showTwoButtonDialog(activity, "ثبت درخواست", "درخواست شما برای تسویه حساب با موفقیت ثبت شد.")
            activity.findViewById<TextView>(R.id.tv_title).setText(R.string.cooperation_description2)
        } else if (response == "error") {
            AppDialogs.showTwoButtonDialog(activity, "خطا در ثبت درخواست", "درخواست  تسویه حساب با خطا مواجه شد.\nلطفا چند لحظه صبر کنید و دوباره اقدام کنید.")
        }
        activity.swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(activity.progressDialog)
    }

    private fun onWithdrawError(activity: ActivitySalesCooperation, error: VolleyError) {
        AppUtils.dismissSafely(activity.progressDialog)
        AppUtils.showVolleyError(activity, error)
        activity.swipeRefreshLayout.isRefreshing = false
    }

    inner class TransactionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The item is inflated without attaching it to the parent, which RecyclerView
            // requires.
            val view = LayoutInflater.from(this@ActivitySalesCooperation).inflate(R.layout.item_transaction, group, false)
            return TransactionViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val transactionViewHolder = holder as TransactionViewHolder
            val transaction = transactions[position]
            // Payout rows show a green status and the tracking code. Commission rows show red and
            // hide the tracking line. Both branches set visibility because holders are recycled
            // between row types.
            if (transaction.payout) {
                transactionViewHolder.amountText.text = Html.fromHtml("واریز: " + PriceFormatter.formatPlain(transaction.amount) + " " + SupermarketApp.instance.currency)
                transactionViewHolder.trackingText.text = Html.fromHtml("کد رهگیری: " + AppUtils.wrapBold(transaction.trackingCode))
                transactionViewHolder.statusView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.green_500))
                transactionViewHolder.trackingText.visibility = View.VISIBLE
                transactionViewHolder.dateText.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.blue_500))
            } else {
                transactionViewHolder.amountText.text = Html.fromHtml("پورسانت: " + PriceFormatter.formatPlain(transaction.amount) + " " + SupermarketApp.instance.currency)
                transactionViewHolder.statusView.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.red_400))
                transactionViewHolder.trackingText.visibility = View.GONE
                transactionViewHolder.dateText.setBackgroundColor(ContextCompat.getColor(this@ActivitySalesCooperation, R.color.blue_600))
            }
            // Date and time are shown with Persian digits.
            transactionViewHolder.dateText.text = "تاریخ: ${AppUtils.toPersianDigits(transaction.date)}  ساعت: ${AppUtils.toPersianDigits(transaction.time)}"
        }

        override fun getItemCount(): Int = transactions.size

        /**
         * Finds the row views once per holder so binding does not search the layout again.
         */
        inner class TransactionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val cardView: CardView = view.findViewById(R.id.cardView)
            val amountText: TextView = view.findViewById(R.id.amount)
            val trackingText: TextView = view.findViewById(R.id.trackingCode)
            val dateText: TextView = view.findViewById(R.id.dateTime)
            val detailText: TextView = view.findViewById(R.id.detailText)
            val statusView: TextView = view.findViewById(R.id.status)

            init {
                // The detail line is never used by this adapter, so it is hidden once per holder.
                detailText.visibility = View.GONE
                AppUtils.applyFontToViews(cardView)
            }
        }
    }

    /**
     * Plain row model filled by onTransactionsResponse. Every field defaults to zero, false or
     * empty when the server omits it.
     */
    class Transaction {
        var transactionId: Long = 0
        var amount: Long = 0
        var payout: Boolean = false
        var date: String = ""
        var time: String = ""
        var trackingCode: String = ""
    }
}
