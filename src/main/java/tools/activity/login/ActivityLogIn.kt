/*
 * Runs the sign-in screen. It checks typed credentials, posts them to one endpoint, and turns each
 * server reply into stored account data, premium checks or dialogs. The endpoint serves four
 * flows, picked by the "action" parameter. Password login goes from attemptLogIn to
 * handleLoginResponse. Session removal goes from removeAllSessions to handleUserNameResponse.
 * Mobile login runs requestVerifyCode, then handleVerifyCodeResponse, then the code dialog, then
 * verifyCode and handleAccountsResponse, which fills the fields and calls attemptLogIn again. The
 * edit fields are built in onCreate, so every flow needs onCreate to have finished, and
 * isRequesting and progressDialog are shared between the flows.
 */
package tools.activity.login

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.account.AccountManager
import app.marketer.PermissionManager
import callbacks.Action
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import database.KeyValue
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONObject
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.SettingTable
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import widgets.FormViews

class ActivityLogIn : SecureBaseActivity() {
    /**
     * Every request in this class posts to this one address, and only the "action" parameter tells
     * the server which operation is meant.
     */
    private val loginUrl = "https://api.shop-backend.example/app/login/action.php"
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException, and
     * removeAllSessions reads it again when the request body is built.
     */
    lateinit var edtUserName: MyEditText
    lateinit var edtPassword: MyEditText
    /**
     * Holds the loading dialog of the most recent login, send-code or verify request; each new
     * request overwrites it, so handlers can only dismiss the latest one.
     */
    private var progressDialog: Dialog? = null
    /**
     * Set to true only in attemptLogIn. It is cleared by the login response and error handlers and
     * by the send-code and verify error handlers, so a failed reply never leaves login blocked.
     */
    private var isRequesting = false


    /**
     * Dispatches on the "massage" field of the login reply. Shop code, shop name and token are
     * read up front for every branch, even though only the two login branches use them.
     * isRequesting is cleared first, so any reply allows a new attempt.
     */
    private fun handleLoginResponse(activity: ActivityLogIn, username: String, password: String, response: String) {
        activity.isRequesting = false
        val json = AppUtils.parseJsonObject(response)
        val result = AppUtils.getOptString(json, "massage")
        val shopCode = Extensions.getJsonString(json, "shop_code")
        val shopName = Extensions.getJsonString(json, "shop_name")
        val token = Extensions.getJsonString(json, "token")
        when (result) {
            "errorInServer" -> {
                AppUtils.dismissSafely(activity.progressDialog)
                AppUtils.showToast(activity, activity.getString(R.string.errorInServer))
            }

            "log_as_marketer" -> {
                AppUtils.dismissSafely(activity.progressDialog)
                AccountManager.setIsMarketer(true)
                AccountManager.setUserName(username)
                AccountManager.setPassword(password)
                AccountManager.setShopCode(shopCode)
                AccountManager.setStoreName(shopName)
                AccountManager.setToken(token)
                AccountManager.addAccount(username, shopName, password, shopCode, token, true)
                // "permitions" carries JSON as a string inside the reply, so it is parsed a second
                // time before the permissions are loaded.
                PermissionManager.loadPermissions(AppUtils.parseJsonObject(Extensions.getJsonString(json, "permitions")))
                // Session info, profile, currency and premium state are cleared so that nothing
                // from the previous identity survives; premium is then checked again for the new
                // account.
                SupermarketApp.sessionInfo.clear()
                SupermarketApp.profile = null
                SupermarketApp.setCurrency(null)
                SupermarketApp.saveUserName(username)
                PremiumManager.reset()
                PremiumManager.checkPremium(true, activity)
            }

            "logInError" -> {
                AppUtils.dismissSafely(activity.progressDialog)
                AppUtils.showMessage(activity, R.string.userNameOrPasswordIsIncorrect)
            }

            "login_to_many" -> {
                AppUtils.dismissSafely(activity.progressDialog)
                // The positive button leads to removeAllSessions, which reads the username and
                // password fields again rather than the values captured for this reply.
                AppDialogs.showTwoButtonDialogWithDefaults(
                    activity.self,
                    activity.getString(R.string.titleAttention),
                    activity.getString(R.string.loginToMany),
                    activity.getString(R.string.acceptRemoveSessions),
                    activity.getString(R.string.cancel),
                    positiveAction = { onConfirmRemoveSessions(activity) }
                )

                // When the server also sends "massage_to_show", a second information dialog opens
                // on top of the session dialog.
                val messageToShow = AppUtils.getOptString(json, "massage_to_show")
                if (messageToShow.isNotEmpty())
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity.self,
                        activity.getString(R.string.informing),
                        messageToShow
                    )
            }

            "app_version_old" -> {
                AppUtils.dismissSafely(activity.progressDialog)
                AppDialogs.showTwoButtonDialogWithDefaults(
                    activity.self,
                    activity.getString(R.string.titleUpdateAvailable),
                    activity.getString(R.string.updateAlert)
                )
            }

            "logInSuccessful" -> {
                // These limits apply only when an account is already signed in, so the first login
                // on a device skips them. With 10 accounts stored the screen closes; with 9 the
                // check passes.
                if (AccountManager.isLoggedIn()) {
                    if (AccountManager.getAccountCount() >= 10) {
                        AppUtils.showMessage(activity, R.string.accountCountLimit)
                        activity.finish()
                        return
                    } else if (AccountManager.hasAccount(username)) {
                        AppUtils.showMessage(activity, R.string.accountExists)
                        return
                    }
                }
                // Cached profile, currency and premium state are reset before any new credentials
                // are written.
                SupermarketApp.profile = null
                SupermarketApp.setCurrency(null)
                PremiumManager.reset()
                // A guest session is logged out first, so the credentials written next replace the
                // guest identity.
                if (AccountManager.isGuest())
                    AccountManager.logout(activity.self)
                AccountManager.setUserName(username)
                AccountManager.setPassword(password)
                AccountManager.setShopCode(shopCode)
                AccountManager.setStoreName(shopName)
                SupermarketApp.sessionInfo.clear()
                AccountManager.setIsMarketer(false)
                AccountManager.addAccount(username, shopName, password, shopCode, token, false)
                SupermarketApp.saveUserName(username)
                AppUtils.dismissSafely(activity.progressDialog)
                // The token is stored after the account is added; premium is checked only after
                // that.
                AccountManager.setToken(token)
                PremiumManager.checkPremium(true, activity)
                // "user_name" is written only while it is empty, so the first account that logs in
                // keeps that setting; later logins leave it alone.
                val ph = SettingTable.instance
                val savedUserName = ph.getStringSetting("user_name", "")
                if (savedUserName.isEmpty())
                    ph.putStringSetting("user_name", AccountManager.getUserName())

            }

            else -> {
                // Any other result string dismisses the loader and shows the server's own text
                // only if "massage_to_show" is non-empty; otherwise nothing is shown.
                AppUtils.dismissSafely(activity.progressDialog)
                val messageToShow = AppUtils.getOptString(json, "massage_to_show")
                if (messageToShow.isNotEmpty())
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity.self,
                        activity.getString(R.string.informing),
                        messageToShow
                    )
            }
        }
    }

    private fun onConfirmRemoveSessions(activity: ActivityLogIn) {
        activity.removeAllSessions()
    }

    /**
     * Shared failure path for the login request: it clears the flag and the loader so the user can
     * try again.
     */
    private fun handleSignInError(activity: ActivityLogIn, error: VolleyError) {
        activity.isRequesting = false
        AppUtils.dismissSafely(activity.progressDialog)
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Returns true for every action id and key event, so the editor action counts as handled and
     * any action from the password field starts a login.
     */
    private fun onPasswordEditorAction(activity: ActivityLogIn, v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        activity.attemptLogIn()
        return true
    }

    private fun onLoginButtonClick(activity: ActivityLogIn) {
        activity.attemptLogIn()
    }

    private fun onMobileLoginClick(activity: ActivityLogIn) {
        // The entered number starts the first step of the mobile flow through onMobileEntered.
        AppDialogs.showPhoneNumberDialog(activity) { mobileNumber ->
            onMobileEntered(activity, mobileNumber)
        }
    }

    private fun onMobileEntered(activity: ActivityLogIn, mobileNumber: String) {
        activity.requestVerifyCode(mobileNumber)
    }

    /**
     * Finishing after starting sign-up removes this screen from the back stack, so Back does not
     * return here.
     */
    private fun onSignUpClick(activity: ActivityLogIn, v: View?) {
        activity.startActivity(
            Intent(
                activity,
                ActivitySignUp::class.java
            )
        )
        activity.finish()
    }


    /**
     * Kept apart from progressDialog so the session-removal loader can be dismissed on its own,
     * even while a login loader exists.
     */
    private var removeSessionsDialog: Dialog? = null

    /**
     * Reads "result" and "message", not the "massage" key used by login. A message longer than 2
     * characters is shown first, so a 2-character text such as "ok" is skipped. Then a dialog or
     * toast matches the result; an unknown result adds nothing more.
     */
    private fun handleUserNameResponse(activity: ActivityLogIn, response: String) {
        AppUtils.dismissSafely(activity.removeSessionsDialog)
        val json = AppUtils.parseJsonObject(response)
        val result = Extensions.getJsonString(json, "result")
        val massage = Extensions.getJsonString(json, "message")
        if (massage.length > 2)
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.titleAttention),
                massage
            )
        when (result) {
            "ok" -> AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.titleAttention),
                activity.getString(R.string.allSessionsRemoved)
            )

            "error" -> AppUtils.showToast(activity, activity.getString(R.string.alertLoginAgain))

            "user_pass_not_found" -> AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(R.string.titleAttention),
                activity.getString(R.string.userNameOrPasswordIsIncorrect)
            )
        }
    }

    private fun handleRemoveSessionsError(activity: ActivityLogIn, error: VolleyError) {
        AppUtils.dismissSafely(activity.removeSessionsDialog)
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Handles the verifyCode reply. A bare "error" body closes the screen. Otherwise a
     * "successful" result lists the server's accounts, and any other result shows the server text
     * or a connection error.
     */
    private fun handleAccountsResponse(activity: ActivityLogIn, response: String) {
        AppUtils.dismissSafely(activity.progressDialog)
        if (response == "error") {
            activity.finish()
            AppUtils.showMessage(activity, R.string.codeIsNotValid)
        } else {
            val json = AppUtils.parseJsonObject(response)
            val result = AppUtils.getOptString(json, "result")
            val massage = AppUtils.getOptString(json, "message")

            if (result == "successful") {
                val jsonArray = AppUtils.getOptJsonArray(json, "accounts")


                val userNamePasswords = ArrayList<KeyValue>()

                // Each array element is cast to JSONObject, so an element of another type throws
                // ClassCastException. Usernames already stored on the device are dropped from the
                // list.
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray[i] as JSONObject
                    val userName = Extensions.getJsonString(obj, "user_name")
                    val pass = Extensions.getJsonString(obj, "pass")

                    if (!AccountManager.hasAccount(userName))
                        userNamePasswords.add(KeyValue(userName, pass))
                }

                // Branches on the filtered count. Two or more accounts open a picker. Exactly one
                // fills the fields and logs in. Zero, meaning all were already added or the list
                // was empty, shows a notice.
                if (userNamePasswords.size > 1) {
                    val v = activity.layoutInflater.inflate(R.layout.dialog_code, null)
                    val selectStoreDialog = AppDialogs.createStyledDialog(activity, v)

                    // The picker can't be closed by Back or an outside touch. In this class, only
                    // picking a row in onAccountSelected dismisses it.
                    selectStoreDialog.setCancelable(false)
                    selectStoreDialog.setCanceledOnTouchOutside(false)
                    // Showing is skipped while the activity is finishing, but the rows below are
                    // still built into the unshown view.
                    if (!activity.isFinishing)
                        selectStoreDialog.show()

                    val txtTitle = v.findViewById<TextView>(R.id.txt_dialogCode_title)
                    txtTitle.text = activity.getText(R.string.selectStore)
                    val parent = v.findViewById<LinearLayout>(R.id.ll_container)

                    val txt = FormViews.createTextView(
                        activity,
                        parent,
                        "برای ورود، حساب کاربری مربوطه را انتخاب کنید.",
                        R.color.textGray
                    )
                    // The cast holds because the text view's parent is a LinearLayout. setMargins
                    // takes pixels, so the margin is 30 px on every side.
                    val lParams = txt.layoutParams as LinearLayout.LayoutParams
                    lParams.setMargins(30, 30, 30, 30)
                    // Each row shows only the username; the password stays in the KeyValue and is
                    // used when the row is tapped.
                    for (key in userNamePasswords) {
                        AppUtils.addTitledRow(
                            activity.self,
                            parent,
                            key.key,
                            activity.getString(R.string.icon_store),
                        ) { onAccountSelected(activity, key, selectStoreDialog) }
                    }

                    // The font is applied after the rows are added so they are included.
                    AppUtils.applyFontToViews(v as ViewGroup)

                } else if (userNamePasswords.size == 1) {
                    // Even with a single account, attemptLogIn still validates the filled values
                    // and rejects a username that is already stored.
                    activity.edtUserName.setText(userNamePasswords.first().key)
                    activity.edtPassword.setText(userNamePasswords.first().value)
                    activity.attemptLogIn()
                } else {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity, activity.getString(R.string.titleAttention),
                        activity.getString(R.string.noStoreToShow)
                    )
                }
            } else {
                if (massage.isEmpty())
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        activity.getString(R.string.titleAttention),
                        activity.getString(R.string.connectionError)
                    )
                else
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        activity.getString(R.string.titleAttention),
                        massage
                    )
            }
        }
    }

    /**
     * The login starts before the dialog is dismissed, so the picker closes even when validation
     * stops the login.
     */
    private fun onAccountSelected(activity: ActivityLogIn, keyValue: KeyValue, dialog: Dialog) {
        activity.edtUserName.setText(keyValue.key)
        activity.edtPassword.setText(keyValue.value)
        activity.attemptLogIn()
        dialog.dismiss()
    }

    private fun handleSendCodeError(activity: ActivityLogIn, error: VolleyError) {
        activity.isRequesting = false
        AppUtils.dismissSafely(activity.progressDialog)
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Handles the send-code reply. "remaining" above 0 means a code was issued, so the six-digit
     * dialog opens; 0 or less shows the server message or a connection error. A bare "error" body
     * closes the screen.
     */
    private fun handleVerifyCodeResponse(activity: ActivityLogIn, mobile: String, response: String) {
        AppUtils.dismissSafely(activity.progressDialog)
        if (response == "error") {
            activity.finish()
            AppUtils.showMessage(activity, R.string.codeIsNotValid)
        } else {
            val json = AppUtils.parseJsonObject(response)
            val remainSeconds = AppUtils.getOptInt(json, "remaining")
            val massage = AppUtils.getOptString(json, "message")

            if (remainSeconds > 0) {
                AppDialogs.showSixDigitCodeDialog(
                    activity,
                { code -> onVerifyCodeEntered(activity, mobile, code) }
                )
            } else {
                if (massage.isEmpty())
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        activity.getString(R.string.titleAttention),
                        activity.getString(R.string.connectionError)
                    )
                else
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        activity.getString(R.string.titleAttention),
                        massage
                    )

            }

        }
    }

    private fun onVerifyCodeEntered(activity: ActivityLogIn, mobile: String, code: String) {
        // verifyCode takes the code first and the mobile second, the reverse of this method's own
        // parameter order.
        activity.verifyCode(code, mobile)
    }

    private fun handleVerifyCodeError(activity: ActivityLogIn, error: VolleyError) {
        activity.isRequesting = false
        AppUtils.dismissSafely(activity.progressDialog)
        AppUtils.showVolleyError(activity, error)
    }

    /**
     * Checks run in order, and the first failure returns. For example, "ali reza" hits the space
     * check before the character check, and "ab_1" passes the character check but fails the
     * length-5 minimum.
     */
    fun attemptLogIn() {
        val userName = edtUserName.string
        val password = edtPassword.string
        if (AccountManager.hasAccount(userName)) {
            AppUtils.showMessage(this, R.string.accountExists)
            return
        }

        if (isRequesting) return //To avoid calling method multiple times at the same time.
        if (AccountManager.hasAccount(userName)) {
            AppUtils.showMessage(this, R.string.accountExists)
            return
        }

        if (userName.length < 1) {
            edtUserName.showError(getString(R.string.userNameRequired))
            return
        }

        if (userName.contains(" ")) {
            edtUserName.showErrorRes(R.string.fieldCantContainSpaceError)
            return
        }

        if (!userName.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtUserName.showErrorRes(R.string.userNameLimitedCharacterError)
            return
        }

        if (userName.length < 5) {
            edtUserName.showErrorRes(R.string.userNameLenghtError)
            return
        }

        if (password.isEmpty()) {
            edtPassword.showErrorRes(R.string.fillPassword)
            return
        }

        if (password.length < 5) {
            edtPassword.showErrorRes(R.string.passwordLenghtError)
            return
        }

        // The flag is raised before the network check and lowered again if there is no connection,
        // so being offline never leaves login locked.
        isRequesting = true
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.noInternet)
            isRequesting = false
            return
        }
        // The new loader replaces any earlier reference; the response and error handlers dismiss
        // this one.
        progressDialog = AppUtils.createLoadingDialog(this)
        val activity = this
        val stringRequest: Request<*> =
            object : JsonPostRequest(
                Request.Method.POST,
                loginUrl,
                Response.Listener { response -> handleLoginResponse(activity, userName, password, response) },
                Response.ErrorListener { error -> handleSignInError(activity, error) },
            ) {


                @Throws(
                    AuthFailureError::class,
                )
                // Volley calls this when it builds the body. userName and password are the values
                // captured when attemptLogIn ran, so later edits to the fields do not change them.
                override fun getParams(): MutableMap<String, String> {
                    val params = AppUtils.buildRequestParams()
                    params["action"] = "signIn"
                    params["userName"] = userName + ""
                    params["password"] = password + ""
                    params["device_model"] = AppUtils.getDeviceName() + ""
                    return params
                }

            }

        // Volley waits 20 s, retries once, and with a multiplier of 1 the retry also waits 20 s,
        // so the error callback can take about 40 s.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 1, 1f)
        SupermarketApp.addToRequestQueue(stringRequest, "")
    }


    /**
     * Uses the same username rules as attemptLogIn, but reports failures with a shake and a
     * message. It has no password check and no isRequesting guard.
     */
    fun removeAllSessions() {
        val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
        val userName = edtUserName.string
        if (userName.length < 1) {
            AppUtils.showMessage(this, R.string.usernameIsEmpty)
            edtUserName.startAnimation(shake)
            return
        }

        if (!userName.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtUserName.startAnimation(shake)
            AppUtils.showMessage(this, R.string.userNameLimitedCharacterError)
            return
        }

        if (userName.length < 5) {
            AppUtils.showMessage(this, R.string.userNameLenghtError)
            edtUserName.startAnimation(shake)
            return
        }

        // Stored separately so that handleUserNameResponse and handleRemoveSessionsError dismiss
        // this loader and not the login one.
        removeSessionsDialog = AppUtils.createLoadingDialog(this.self)
        val activity = this
        val stringRequest: Request<*> = object : JsonPostRequest(
            Request.Method.POST,
            loginUrl,
            Response.Listener { response -> handleUserNameResponse(activity, response) },
            Response.ErrorListener { error -> handleRemoveSessionsError(activity, error) },
        ) {
            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "removeAllSessions"
                // Unlike the login request, the fields are read when Volley builds the body, so
                // their values at send time are what the server receives.
                params["userName"] = edtUserName.string + ""
                params["password"] = edtPassword.string + ""
                return params
            }

        }
        // 35 s timeout with one retry at the same timeout, so about 70 s at most before the error
        // handler runs.
        stringRequest.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        SupermarketApp.addToRequestQueue(stringRequest, "")
    }

    /**
     * Second step of mobile login. The reply, a list of accounts for that number, goes to
     * handleAccountsResponse, and failures go to handleSendCodeError.
     */
    fun verifyCode(code: String, mobile: String) {
        progressDialog = AppUtils.createLoadingDialog(this)
        val activity = this
        val stringRequest: Request<*> = object : JsonPostRequest(
            Request.Method.POST,
            loginUrl,
            Response.Listener { response -> handleAccountsResponse(activity, response) },
            Response.ErrorListener { error -> handleSendCodeError(activity, error) },
        ) {

            @Throws(AuthFailureError::class)
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "sendCodeToServerForCheck"
                params["mobile"] = mobile
                params["code"] = code
                return params
            }

        }
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 1, 1f)
        SupermarketApp.addToRequestQueue(stringRequest, "")
    }

    /**
     * First step of mobile login: it asks the server to send a code to the number, and
     * handleVerifyCodeResponse decides whether to open the code dialog.
     */
    fun requestVerifyCode(mobile: String) {
        progressDialog = AppUtils.createLoadingDialog(this)
        val activity = this
        val stringRequest: Request<*> =
            object : JsonPostRequest(
                Request.Method.POST,
                loginUrl,
                Response.Listener { response -> handleVerifyCodeResponse(activity, mobile, response) },
                Response.ErrorListener { error -> handleVerifyCodeError(activity, error) },
            ) {

                @Throws(AuthFailureError::class)
                override fun getParams(): MutableMap<String, String> {
                    val params = AppUtils.buildRequestParams()
                    params["action"] = "sendVerifyCodeToMobile"
                    params["mobile"] = mobile
                    return params
                }

            }
        // Zero retries, so Volley never resends this request on timeout; a timeout goes straight
        // to handleVerifyCodeError.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, 1f)
        SupermarketApp.addToRequestQueue(stringRequest, "")
    }


    /**
     * Builds the form in code, in order: header, blocked check, logo, account limit check, fields,
     * buttons and sign-up link. Fonts are applied last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        bottomView.hide()
        disableRefresh()
        val container = findViewById<LinearLayout>(R.id.ll_container)
        container.gravity = Gravity.CENTER
        setHeaderTitle(getString(R.string.signIn))
        val si = SupermarketApp.sessionInfo
        val activity = this


        // Compares with true, so a missing or non-boolean "blocked" entry lets the screen open.
        if (si["blocked"] == true) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                this,
                getString(R.string.titleAttention),
                getString(R.string.accountBlockedMessage)
            )
            finish()
            return
        }


        val premiumImage = ImageView(activity)
        premiumImage.setImageResource(R.drawable.splash_sym)
        container.addView(premiumImage)
        val imgParams = premiumImage.layoutParams as LinearLayout.LayoutParams
        imgParams.height = AppUtils.getDimension2(R.dimen.logoHeight).toInt()


        val accountCount = AccountManager.getAccountCount()
        // Only a count of exactly 10 closes the screen here, and that happens before the edit
        // fields are created.
        if (accountCount == 10) {
            AppUtils.showMessage(this, R.string.accountCountLimit)
            finish()
            return
        }


        val userNameHint = getString(R.string.hint_userName)
        // Both fields cap input at 30 characters; attemptLogIn enforces the minimum of 5.
        edtUserName = MyEditText(this, container, hint = userNameHint, maxLength = 30)

        edtUserName.requestFocus()
        edtUserName.editText.tag = "en"
        val passwordHint = getString(R.string.hint_password)
        edtPassword = MyEditText(this, container, hint = passwordHint, maxLength = 30)
        edtPassword.editText.tag = "en"

        // Done on the keyboard goes through onPasswordEditorAction into attemptLogIn, so Enter on
        // the keyboard works the same as the button.
        edtPassword.editText.imeOptions = EditorInfo.IME_ACTION_DONE
        edtPassword.editText.setOnEditorActionListener { v, actionId, event -> onPasswordEditorAction(activity, v, actionId, event) }
        val loginText = getString(R.string.signIn)
        val margin = AppUtils.getDimension2(R.dimen.defaultMarginTop)
        val height = AppUtils.getDimension2(R.dimen.defaultButtonHeight)
        MyBtn(this, container, text = loginText, marginTop = margin,
            height = height, onClick = Action { onLoginButtonClick(activity) })


        val mobileLoginText = getString(R.string.signInByMobile)
        MyBtn(this, container, MyBtn.getTypeOutline(), mobileLoginText,
            onClick = Action { onMobileLoginClick(activity) })

        // An empty text view sits between the buttons and the sign-up link.
        FormViews.createTextView(this, container, "")
        val signupText = getString(R.string.dontHaveAccount)
        FormViews.createTextView(this, container, signupText, gravity = Gravity.CENTER) { onSignUpClick(activity, it) }


        // Applied to the whole decor view after every child exists, so views added above pick up
        // the font; the account picker applies its own font separately.
        val mainView = window.decorView as ViewGroup
        AppUtils.applyFontToViews(mainView)
    }

}
