/*
 * Sends sale, debt and payment-receipt notices as SMS by posting a form to a server endpoint
 * through the app's Volley request queue. Each public send method checks admin permission,
 * refreshes the person's balance, strips spaces from the phone number, builds one of the three
 * nested request classes and queues it for a single attempt. The server's reply goes to a listener
 * that dismisses the shared loading dialog and passes the body to validateResponse. A success
 * reply may carry a "message" to show, and a failed request shows the Volley error.
 */
package sms

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import app.account.AccountManager
import app.marketer.PermissionManager
import app.person.balance.PersonDao
import buysell.BuySellRepository
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import database.LedgerQueries
import callbacks.BooleanResultCallback as ResultCallback
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.draft.ActivitySmsPanelDraft
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity

object SmsSender {

    /**
     * The loading dialog of the most recent send. A later send replaces it, and every response or
     * error handler dismisses whatever it refers to at that moment.
     */
    private var progressDialog: Dialog? = null

    /**
     * Success path for sendSellSms. It dismisses the loader first, so the spinner goes away even
     * when validateResponse rejects the reply and shows its own dialog.
     */
    private fun processSmsResponse(activity: Activity, response: String) {
        AppUtils.dismissSafely(progressDialog)
        // A reply of one of the four known failure words stops here. Its dialog has already been
        // shown, so nothing is parsed.
        if (!validateResponse(activity, response)) return
        val json = AppUtils.parseJsonObject(response)
        val message = Extensions.getJsonString(json, "message")
        if (message.isNotEmpty()) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.message),
                message
            )
        }
    }

    /**
     * Network or HTTP failure for a sell SMS. The loader is dismissed before the Volley error is
     * shown, so the two dialogs don't overlap.
     */
    private fun handleSendError(activity: Activity, error: VolleyError) {
        AppUtils.dismissSafely(progressDialog)
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Opens the template screen from the inline draft_not_init dialog in validateResponse.
     */
    private fun openDraftPanel(activity: Activity) {
        activity.startActivity(Intent(activity, ActivitySmsPanelDraft::class.java))
    }

    /**
     * Used only when validateResponse runs without an activity. It is queued through
     * SecureBaseActivity.registerCallback and receives the activity supplied later.
     */
    private fun showNoCreditDialog(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            activity.getString(R.string.message),
            "خطا در ارسال پیامک. اعتبار پیامک شما به اتمام رسیده است. لطفا برای شارژ آن اقدام نمایید."
        )
    }

    /**
     * Queued variant of the "error" reply. Its title is R.string.message, while the inline dialog
     * in validateResponse uses a fixed title.
     */
    private fun showUnknownErrorDialog(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            activity.getString(R.string.message),
            SupermarketApp.context.getString(R.string.unknownError)
        )
    }

    /**
     * Queued dialog for the draft_not_valid reply. Its text matches the inline dialog in
     * validateResponse.
     */
    private fun showInvalidTemplateDialog(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            "خطا در ارسال پیامک",
            "قالب پیامک تایید نشده است. لطفا قالب پیامک را بررسی نمایید."
        )
    }

    /**
     * Queued dialog for draft_not_init. Its extra button opens the template screen through
     * openDraftScreen.
     */
    private fun showUnregisteredTemplateDialog(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            "خطا در ارسال پیامک",
            "قالب پیامک ثبت نشده است. لطفا برای ثبت قالب پیامک اقدام کنید.",
            "ثبت قالب پیامک",
            onResultsClick = { openDraftScreen(activity) }
        )
    }

    /**
     * Starts the same template activity as openDraftPanel, but is reached from the queued dialog
     * instead of the inline one.
     */
    private fun openDraftScreen(activity: Activity) {
        activity.startActivity(Intent(activity, ActivitySmsPanelDraft::class.java))
    }

    /**
     * Success path for sendDebtSms. The callback may be null, in which case it behaves like
     * processSmsResponse.
     */
    private fun handleSmsResultWithCallback(activity: Activity, callback: ResultCallback?, response: String) {
        AppUtils.dismissSafely(progressDialog)
        if (!validateResponse(activity, response)) {
            callback?.invoke(false)
            return
        }
        // The callback learns of success before any server message dialog is shown. An empty
        // message shows no dialog at all.
        callback?.invoke(true)
        val json = AppUtils.parseJsonObject(response)
        val message = Extensions.getJsonString(json, "message")
        if (message.isNotEmpty()) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.message),
                message
            )
        }
    }

    /**
     * Reports false to the callback before showing the Volley error, so a caller waiting on the
     * result is released even on timeout.
     */
    private fun handleSendErrorWithCallback(callback: ResultCallback?, activity: Activity, error: VolleyError) {
        AppUtils.dismissSafely(progressDialog)
        callback?.invoke(false)
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Success path for sendReceiveSms. It takes the same steps as processSmsResponse: dismiss,
     * validate, then show any non-empty "message".
     */
    private fun processSmsReply(activity: Activity, response: String) {
        AppUtils.dismissSafely(progressDialog)
        if (!validateResponse(activity, response)) return
        val json = AppUtils.parseJsonObject(response)
        val message = Extensions.getJsonString(json, "message")
        if (message.isNotEmpty()) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.message),
                message
            )
        }
    }

    /**
     * Error path for sendReceiveSms. It dismisses the loader and shows the Volley error.
     */
    private fun handleReplyError(activity: Activity, error: VolleyError) {
        AppUtils.dismissSafely(progressDialog)
        AppUtils.showVolleyError(activity, error)
    }


    /**
     * Non-admins get only an access-denied message. No dialog, database refresh or request
     * follows.
     */
    fun sendSellSms(activity: Activity, buySellId: Long) {
        if (!PermissionManager.isAdmin()) {
            AppUtils.showMessage(activity, R.string.accessDenied)
            return
        }
        progressDialog = AppUtils.createLoadingDialog(activity)
        // Recalculation must come before loading, so the sellPrice sent in the params reflects the
        // current line items.
        BuySellRepository.recalculateBuySell(buySellId)
        val buySell = LedgerQueries.loadBuySell(buySellId)
        // Uses whichever of the two ids is larger; buyer 0 with seller 42 gives 42.
        val personId = maxOf(buySell.buyerId, buySell.sellerId)
        // Refreshes the stored balance now, because SellSmsRequest.getParams reads it with
        // PersonDao.getBalance when Volley builds the body.
        PersonDao.updateBalance(personId)
        // Spaces are removed from the phone number, so "12 34 56" is sent as "123456".
        val mobile = PersonDao.getPhone(personId).replace(" ", "")

        val request = SellSmsRequest(
            personId, mobile, buySellId, buySell,
            Response.Listener { response -> processSmsResponse(activity, response) },
            Response.ErrorListener { error -> handleSendError(activity, error) }
        )
        // Timeout is 180000 ms, which is 3 minutes, with 0 retries and backoff 1.0. A slow server
        // is waited on once and the SMS is never resent.
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    // Shows the matching error dialog; without an activity the dialog is queued for the next one.
    fun validateResponse(activity: Activity?, response: String): Boolean {
        // Only these four exact reply strings count as failures. Any other body, including JSON or
        // an empty string, returns true.
        when {
            response == "error" -> {
                if (activity == null) {
                    // With no activity to show on, the dialog is handed to
                    // SecureBaseActivity.registerCallback and built later by the matching
                    // show…Dialog helper.
                    SecureBaseActivity.registerCallback { showUnknownErrorDialog(it) }
                } else {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        "خطا در ارسال پیامک",
                        SupermarketApp.context.getString(R.string.unknownError)
                    )
                }
                return false
            }
            response == "draft_not_valid" -> {
                if (activity == null) {
                    SecureBaseActivity.registerCallback { showInvalidTemplateDialog(it) }
                } else {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        "خطا در ارسال پیامک",
                        "قالب پیامک تایید نشده است. لطفا قالب پیامک را بررسی نمایید."
                    )
                }
                return false
            }
            response == "draft_not_init" -> {
                if (activity == null) {
                    SecureBaseActivity.registerCallback { showUnregisteredTemplateDialog(it) }
                } else {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        "خطا در ارسال پیامک",
                        "قالب پیامک ثبت نشده است. لطفا برای ثبت قالب پیامک اقدام کنید.",
                        "ثبت قالب پیامک",
                        onResultsClick = { openDraftPanel(activity) }
                    )
                }
                return false
            }
            response == "no_credit" -> {
                if (activity == null) {
                    SecureBaseActivity.registerCallback { showNoCreditDialog(it) }
                } else {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        activity.getString(R.string.message),
                        "خطا در ارسال پیامک. اعتبار پیامک شما به اتمام رسیده است. لطفا برای شارژ آن اقدام نمایید."
                    )
                }
                return false
            }
            else -> return true
        }
    }


    /**
     * Non-admins see access denied and return at once. A supplied callback is then never invoked,
     * neither with true nor with false.
     */
    fun sendDebtSms(activity: Activity, personId: Long, callback: ResultCallback? = null) {
        if (!PermissionManager.isAdmin()) {
            AppUtils.showMessage(activity, R.string.accessDenied)
            return
        }
        // A loader is created only when no callback is given. With a callback, the handlers still
        // dismiss whatever progressDialog holds from an earlier send.
        if (callback == null) progressDialog = AppUtils.createLoadingDialog(activity)
        PersonDao.updateBalance(personId)
        val mobile = PersonDao.getPhone(personId).replace(" ", "")

        val request = DebtSmsRequest(
            personId, mobile,
            Response.Listener { response -> handleSmsResultWithCallback(activity, callback, response) },
            Response.ErrorListener { error -> handleSendErrorWithCallback(callback, activity, error) }
        )
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Same order as sendSellSms but for a pay/receive document. Nothing is recalculated before
     * loadPayReceive.
     */
    fun sendReceiveSms(activity: Activity, payReceiveId: Long) {
        if (!PermissionManager.isAdmin()) {
            AppUtils.showMessage(activity, R.string.accessDenied)
            return
        }
        progressDialog = AppUtils.createLoadingDialog(activity)
        val payReceive = LedgerQueries.loadPayReceive(payReceiveId)
        // Picks the larger of the two ids, so payer 0 with receiver 7 targets person 7.
        val personId = maxOf(payReceive.payerId, payReceive.receiverId)
        PersonDao.updateBalance(personId)
        val mobile = PersonDao.getPhone(personId).replace(" ", "")

        val request = ReceiveSmsRequest(
            personId, mobile, payReceiveId, payReceive,
            Response.Listener { response -> processSmsReply(activity, response) },
            Response.ErrorListener { error -> handleReplyError(activity, error) }
        )
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }



    /**
     * Form request for a sale SMS, with key "sell". Volley calls getParams when the request is
     * sent, not when it is constructed.
     */
    class SellSmsRequest(
        private val personId: Long,
        private val mobile: String,
        private val docId: Long,
        private val buySell: LedgerQueries.BuySell,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(
        Request.Method.POST,
        "https://www.shop-vendor.example/app/supermarket/sms.php",
        listener,
        errorListener
    ) {

        /**
         * The "debt" value is the balance refreshed in sendSellSms. The "price" value is the sale
         * total, and each amount is written as the format2 text followed by
         * SupermarketApp.currency.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "send_sms"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            params["key"] = "sell"
            params["person_id"] = personId.toString()
            params["mobile"] = mobile
            params["doc_id"] = docId.toString()
            params["debt"] = "${PriceFormatter.format2(PersonDao.getBalance(personId))} ${SupermarketApp.currency}"
            params["price"] = "${PriceFormatter.format2(buySell.sellPrice)} ${SupermarketApp.currency}"
            return params
        }
    }


    /**
     * Form request for a balance reminder. It carries no document, so doc_id and price are fixed.
     */
    class DebtSmsRequest(
        private val personId: Long,
        private val mobile: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(
        Request.Method.POST,
        "https://www.shop-vendor.example/app/supermarket/sms.php",
        listener,
        errorListener
    ) {

        /**
         * The balance is read when the params are built, after updateBalance has run in
         * sendDebtSms.
         */
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "send_sms"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            params["key"] = "debt"
            params["person_id"] = personId.toString()
            params["mobile"] = mobile
            // No document is tied to a debt reminder, so "0" is sent for doc_id and price is sent
            // empty.
            params["doc_id"] = "0"
            params["debt"] = "${PriceFormatter.format2(PersonDao.getBalance(personId))} ${SupermarketApp.currency}"
            params["price"] = ""
            return params
        }
    }



    /**
     * Form request for a payment-receipt SMS. It pairs the refreshed balance with the payment
     * amount.
     */
    class ReceiveSmsRequest(
        private val personId: Long,
        private val mobile: String,
        private val docId: Long,
        private val payReceive: LedgerQueries.PayReceive,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(
        Request.Method.POST,
        "https://www.shop-vendor.example/app/supermarket/sms.php",
        listener,
        errorListener
    ) {

        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "send_sms"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            // The key value is "recive", exactly as written, and distinguishes this kind from
            // "sell" and "debt".
            params["key"] = "recive"
            params["person_id"] = personId.toString()
            params["mobile"] = mobile
            params["doc_id"] = docId.toString()
            params["debt"] = "${PriceFormatter.format2(PersonDao.getBalance(personId))} ${SupermarketApp.currency}"
            params["price"] = "${PriceFormatter.format2(payReceive.amount)} ${SupermarketApp.currency}"
            return params
        }
    }
}
