/*
 * Screen that verifies the signed-in account's mobile number with a code. On creation it checks
 * the network, draws the form with an empty number, and posts a request to the login endpoint to
 * fetch the stored number. That reply either closes the screen or fills in the number and redraws
 * the form. Submitting posts the typed code with the same credentials. On success the screen
 * closes and the confirmation is left to a callback registered with SecureBaseActivity. Both
 * requests share one URL and one retry policy, and both close the screen on a null, "error" or
 * empty reply.
 */
package tools.activity

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import app.account.AccountManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import network.JsonPostRequest

import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText

import widgets.FormViews
import widgets.MessageBar

class ActivityVerify : SecureBaseActivity() {

    /**
     * Created again on every rebuildLayout call, so it always points at the field now on screen,
     * and any text typed before a rebuild is lost.
     */
    lateinit var edtCode: MyEditText
    lateinit var btnSend: View
    lateinit var lytAll: LinearLayout

    /**
     * Both requests post here and are told apart only by their action parameter.
     */
    private val verifyUrl = "https://www.market.example/app/supermarket/login/action.php"
    /**
     * Stays empty until the number request answers, and is written only from that reply in
     * onMobileLoaded.
     */
    var mobile: String = ""
        private set

    /**
     * An empty field gets a dialog and no request; text made only of spaces is not empty and is
     * sent.
     */
    private fun onSubmitCode(verifyActivity: ActivityVerify) {
        if (verifyActivity.edtCode.editText.text.isEmpty()) {
            AppDialogs.showTwoButtonDialogWithDefaults(verifyActivity,
                verifyActivity.getString(R.string.app_name),
                "کد وارد نشده است.")
        } else {
            verifyActivity.submitCode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        setHeaderTitle(getString(R.string.verify))

        // Must be set before rebuildLayout, which clears and refills this container.
        lytAll = findViewById(R.id.correct_curios)

        // Without a connection the screen closes before any request is queued or any form is
        // built.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this@ActivityVerify, R.string.noInternetConnection)
            finish()
            return
        }

        bottomView.hide()
        swipeRefreshLayout.isEnabled = false
        // This only queues the request, so rebuildLayout runs first and shows the form with an
        // empty number until the reply rebuilds it.
        loadMobileNumber()
        rebuildLayout()
    }

    fun submitCode() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this@ActivityVerify, getString(R.string.noInternetConnection))
            return
        }

        // The loading dialog is dismissed by whichever listener fires, success or error.
        val progressDialog = AppUtils.createLoadingDialog(this@ActivityVerify)
        val verifyActivity = this@ActivityVerify

        // The fields are filled inside getParams, which Volley calls when it writes the body, so
        // mobile and the field text are read then, not when submitCode runs.
        val verifyCodeRequest =
            object : JsonPostRequest(Request.Method.POST, verifyUrl,
                Response.Listener<String> { response -> verifyActivity.onCodeSubmitted(progressDialog, verifyActivity, response as String) },
                Response.ErrorListener { volleyError ->
                    AppUtils.dismissSafely(progressDialog)
                    // The dialog is dismissed above in the listener, because onCodeRequestError
                    // only reports the error.
                    verifyActivity.onCodeRequestError(verifyActivity, volleyError)
                }) {
                override fun getParams(): Map<String, String> {
                    val param = AppUtils.buildRequestParams()
                    param["action"] = "checkCode"
                    param["userName"] = "" + AccountManager.getUserName()
                    param["password"] = "" + AccountManager.getPassword()
                    param["mobile"] = "" + mobile
                    param["code"] = "" + edtCode.string
                    return param
                }
            }

        // A 10000 ms timeout with one retry and backoff 1.0 gives a first try of 10 s; Volley then
        // adds timeout × 1.0, so the second try waits 20 s before the error listener fires.
        verifyCodeRequest.setRetryPolicy(
            DefaultRetryPolicy(10000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(verifyCodeRequest, "")
    }

    private fun onCodeSubmitted(
        progressDialog: Dialog,
        verifyActivity: ActivityVerify,
        response: String?
    ) {
        AppUtils.dismissSafely(progressDialog)

        // A null reply, the literal "error" or an empty string counts as a network or server
        // failure and closes the screen; any other reply is parsed as JSON.
        if (response != null && response != "error" && !response.isEmpty()) {
            val jsonResponse = AppUtils.parseJsonObject(response)
            val result = Extensions.getJsonString(jsonResponse, "result")
            val message = Extensions.getJsonString(jsonResponse, "message")
            if (result == "successful") {
                // The lambda shows the dialog on the Activity it is handed, because this activity
                // finishes on the next line.
                SecureBaseActivity.registerCallback {
                    showCodeVerifiedMessage(verifyActivity, it)
                }
                verifyActivity.finish()
            } else {
                // Only the result "error" clears the typed code; any other failed result keeps it
                // for editing.
                if (result == "error") {
                    verifyActivity.edtCode.setText("")
                }
                // The server's message is shown when present, otherwise the generic unknown-error
                // text.
                if (message.isNotEmpty()) {
                    AppDialogs.showTwoButtonDialogWithDefaults(verifyActivity,
                        getString(R.string.app_name),
                        message)
                } else {
                    AppDialogs.showTwoButtonDialogWithDefaults(verifyActivity,
                        getString(R.string.app_name),
                        getString(R.string.unknownError))
                }
            }
        } else {
            AppUtils.showMessage(verifyActivity, R.string.intervalErrorNetworkorServer)
            verifyActivity.finish()
        }
    }

    private fun showCodeVerifiedMessage(verifyActivity: ActivityVerify, currentActivity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(currentActivity,
            getString(R.string.app_name),
            "شماره موبایل با موفقیت تایید شد.")
    }

    private fun onCodeRequestError(verifyActivity: ActivityVerify, volleyError: VolleyError) {
        AppUtils.showVolleyError(verifyActivity, volleyError)
    }

    fun loadMobileNumber() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this@ActivityVerify, getString(R.string.noInternetConnection))
            return
        }

        val progressDialog = AppUtils.createLoadingDialog(this@ActivityVerify)

        val verifyActivity = this@ActivityVerify

        val verifyCodeRequest =
            object : JsonPostRequest(Request.Method.POST, verifyUrl,
                Response.Listener<String> { response -> verifyActivity.onMobileLoaded(progressDialog, verifyActivity, response as String) },
                Response.ErrorListener { volleyError ->
                    AppUtils.dismissSafely(progressDialog)
                    verifyActivity.onMobileRequestError(verifyActivity, volleyError)
                }) {
                override fun getParams(): Map<String, String> {
                    val param = AppUtils.buildRequestParams()
                    param["action"] = "getMobileNumAddCode"
                    param["userName"] = "" + AccountManager.getUserName()
                    param["password"] = "" + AccountManager.getPassword()
                    return param
                }
            }

        verifyCodeRequest.setRetryPolicy(
            DefaultRetryPolicy(10000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(verifyCodeRequest, "")

    }

    private fun onMobileLoaded(
        progressDialog: Dialog,
        verifyActivity: ActivityVerify,
        response: String?
    ) {
        Log.i("wevwegwegf", response)
        AppUtils.dismissSafely(progressDialog)

        if (response != null && response != "error" && !response.isEmpty()) {
            val jsonResponse = AppUtils.parseJsonObject(response)

            // Set before rebuildLayout so the heading shows the number; the rebuild also replaces
            // edtCode.
            verifyActivity.mobile = Extensions.getJsonString(jsonResponse, "mobile")

            verifyActivity.rebuildLayout()

            val mobileValida = Extensions.getJsonInt(jsonResponse, "mobile_valid") == 1


            // An accepted number is 11 characters starting with "09", e.g. "09123456789";
            // "9123456789" has 10 characters and closes the screen with the invalid-number
            // message.
            if (verifyActivity.mobile.length != 11 || !verifyActivity.mobile.startsWith("09")) {
                verifyActivity.finish()

                SecureBaseActivity.registerCallback {
                    showInvalidMobileMessage(verifyActivity, it)
                }

                return
            } else {
                // Only a mobile_valid of exactly 1 closes the screen as already verified; any
                // other value leaves it open so a code can be entered.
                if (mobileValida) {
                    verifyActivity.finish()

                    SecureBaseActivity.registerCallback {
                        showMobileValidMessage(verifyActivity, it)
                    }

                }
            }

        } else {
            AppUtils.showMessage(verifyActivity, R.string.intervalErrorNetworkorServer)
            verifyActivity.finish()
        }
    }

    private fun showInvalidMobileMessage(verifyActivity: ActivityVerify, currentActivity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(currentActivity,
            getString(R.string.app_name),
            getString(R.string.invalid_mobile_number))
    }

    private fun showMobileValidMessage(verifyActivity: ActivityVerify, currentActivity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(currentActivity,
            getString(R.string.app_name),
            "شماره موبایل تایید شده است.")
    }

    private fun onMobileRequestError(verifyActivity: ActivityVerify, volleyError: VolleyError) {
        AppUtils.showVolleyError(verifyActivity, volleyError)
    }

    fun rebuildLayout() {

        // Clearing first stops repeated calls, such as the one after the number loads, from
        // stacking duplicate views.
        lytAll.removeAllViews()

        val imgLogo = ImageView(this)
        // The view is added before its layout params are cast below, because addView gives it
        // LinearLayout.LayoutParams; before that its params are null and the cast would fail.
        lytAll.addView(imgLogo)
        imgLogo.setImageResource(R.drawable.icon_verify)
        imgLogo.adjustViewBounds = true
        (imgLogo.layoutParams as LinearLayout.LayoutParams)
            .setMargins(10, 10, 10, 10)
        (imgLogo.layoutParams as LinearLayout.LayoutParams)
            .width = AppUtils.getDimension2(R.dimen.q5).toInt()

        MessageBar(this, lytAll)

        FormViews.createTextView(this, lytAll, "تایید شماره موبایل برای: \n${Extensions.toCleanText(mobile)}", gravity = 17)


        edtCode = MyEditText(self, lytAll, hint = getString(R.string.verificationCode), type = 6)

        // The click handler checks for an empty code before anything is sent.
        btnSend = MyBtn(this, lytAll, text = getString(R.string.submitBtn), onClick = {
            onSubmitCode(this)
        })

        // Fonts are applied over the whole window after each rebuild so the views just created get
        // them too.
        val rootView = window.decorView as ViewGroup
        AppUtils.applyFontToViews(rootView)
    }


}
