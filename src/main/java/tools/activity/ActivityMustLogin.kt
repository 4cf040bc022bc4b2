/*
 * Shows the screen for users who are not signed in: a warning image, text, and buttons to sign in,
 * sign up or continue as a guest through the splash screen. When a first saved user name exists,
 * it adds a button that lists up to three saved name and password pairs and can copy them. On
 * creation it also tries to sign in silently with those saved pairs in slot order, one request at
 * a time. A successful sign-in writes the account into AccountManager and other app-wide state,
 * blanks that slot in prefs and moves on, while a failure stops the sequence. After the third
 * slot, navigateToSplash opens the splash screen if a pending session flag is set, and onResume
 * also leaves for the splash once a non-guest account is signed in.
 */
package tools.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import app.account.AccountManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import network.JsonPostRequest
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.SettingTable
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.custom_views.MyBtn
import widgets.FormViews
import widgets.MessageBar

/**
 * Screen code and the silent sign-in sequence live together, so every sign-in callback can show
 * messages and dialogs on this activity.
 */
class ActivityMustLogin : SecureBaseActivity() {

    /**
     * Builds the whole layout in code inside the container from the XML layout. Only after that
     * does it start the silent sign-in sequence, so any loading dialog appears over a finished
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_must_login)
        bottomView.show()
        disableRefresh()
        setHeaderTitle(getString(R.string.do_not_sign_in))
        setShowBottom(false)
        val linearLayout = findViewById<LinearLayout>(R.id.activity_must_login_linearlayout_main)

        // setPadding takes raw pixels, so the padding is 20 px on every density rather than a
        // dimension resource.
        linearLayout.setPadding(20, 20, 20, 0)
        linearLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        val imageView = ImageView(this)
        imageView.setImageResource(R.drawable.warning)
        // The image must be added before the next two lines run. addView gives it default
        // LinearLayout.LayoutParams, and before that layoutParams is null, so the cast would
        // throw. The float dimensions are truncated by toInt, so 180.7 becomes 180.
        linearLayout.addView(imageView)
        (imageView.layoutParams as LinearLayout.LayoutParams).height = AppUtils.getDimension2(R.dimen.must_login_image_height).toInt()
        (imageView.layoutParams as LinearLayout.LayoutParams).bottomMargin = AppUtils.getDimension2(R.dimen.margin_size_medium).toInt()
        FormViews.instance.createTextView(self, linearLayout, getString(R.string.do_not_sign_in_comment), textSize = AppUtils.getDimension2(R.dimen.normal_Text_Size), gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL)
        // The three buttons are stacked in the order they are created: sign in, sign up, then the
        // outline-style exit button.
        MyBtn(self, linearLayout, text = getString(R.string.sign_in), height = AppUtils.getDimension2(R.dimen.button_height)) {
            openLogInScreen(this)
        }
        MyBtn(self, linearLayout, text = getString(R.string.sign_up), height = AppUtils.getDimension2(R.dimen.button_height)) {
            openSignUpScreen(this)
        }
        // The exit button does not close the app. It switches to a guest session and restarts from
        // the splash screen.
        MyBtn(self, linearLayout, MyBtn.getTypeOutline(), getString(R.string.exit_from_app), height = AppUtils.getDimension2(R.dimen.button_height)) {
            exitToSplashAndFinish(this)
        }

        // Prefixing with an empty string makes the value a non-null String. A null result would
        // become the text "null", which is not empty.
        val lastAccountStr = "" + SupermarketApp.instance.prefs.getString("LogedUserName", "")
        // Only the first slot is checked here. If only slot 2 or 3 holds a saved name, the
        // saved-accounts button is not shown.
        if (lastAccountStr.isNotEmpty()) {
            // The empty text views above and below the MessageBar act as spacers.
            FormViews.instance.createTextView(self, linearLayout, "")
            MessageBar(self, linearLayout, color = getColorOf(R.color.accent))
            FormViews.instance.createTextView(self, linearLayout, "")
            MyBtn(self, linearLayout, MyBtn.getTypeOutline(), "اطلاعات ورود به حساب کاربری", height = AppUtils.getDimension2(R.dimen.button_height)) {
                showSavedAccountsDialog(this)
            }
        }
        // Runs on every creation of this screen. A slot that signed in before has already been
        // blanked in prefs, so it is not sent again.
        loginWithFirstSavedAccount()
    }

    /**
     * Leaves as soon as a real account is signed in, for example when returning from the login or
     * sign-up screen after success. A guest session keeps the user here.
     */
    override fun onResume() {
        super.onResume()
        // finish() only marks the activity to close, so the startActivity after it still runs.
        if (!AccountManager.isGuest() && AccountManager.isLoggedIn()) {
            finish()
            startActivity(Intent(this, ActivitySplash::class.java))
        }
    }

    /**
     * The helpers take the activity as a parameter only because the button lambdas pass it in;
     * they act on that instance, not on a new one.
     */
    private fun openLogInScreen(activityMustLogin: ActivityMustLogin) {
        activityMustLogin.startActivity(Intent(activityMustLogin.self, ActivityLogIn::class.java))
    }

    private fun openSignUpScreen(activityMustLogin: ActivityMustLogin) {
        activityMustLogin.startActivity(Intent(activityMustLogin.self, ActivitySignUp::class.java))
    }

    /**
     * loginAsGuest runs before the splash screen starts, so the splash sees a guest session rather
     * than no session.
     */
    private fun exitToSplashAndFinish(activityMustLogin: ActivityMustLogin) {
        AccountManager.loginAsGuest()
        activityMustLogin.startActivity(Intent(activityMustLogin, ActivitySplash::class.java))
        activityMustLogin.finish()
    }

    /**
     * Reads all three saved slots and builds one line of text per non-empty name. A slot with a
     * name but no password still gets a line with an empty password.
     */
    private fun showSavedAccountsDialog(activityMustLogin: ActivityMustLogin) {
        val str = "" + SupermarketApp.instance.prefs.getString("LogedUserName", "")
        val str2 = "" + SupermarketApp.instance.prefs.getString("LogedUserName2", "")
        val str3 = "" + SupermarketApp.instance.prefs.getString("LogedUserName3", "")
        val str4 = "" + SupermarketApp.instance.prefs.getString("LogedPassword", "")
        val str5 = "" + SupermarketApp.instance.prefs.getString("LogedPassword2", "")
        val str6 = "" + SupermarketApp.instance.prefs.getString("LogedPassword3", "")
        var str7 = ""
        if (str.isNotEmpty()) {
            str7 = " نام کاربری: $str  کلمه عبور:  $str4"
        }
        if (str2.isNotEmpty()) {
            str7 = "$str7\n نام کاربری: $str2  کلمه عبور:  $str5"
        }
        if (str3.isNotEmpty()) {
            str7 = "$str7\n نام کاربری: $str3  کلمه عبور:  $str6"
        }
        // The copy button copies just the account lines in str7, not the explanatory text before
        // them.
        AppDialogs.showTwoButtonDialogWithDefaults(activityMustLogin.self, "اطلاعات ورود به حساب کاربری", "در صورتی که نام کاربری و کلمه عبور را فراموش کرده‌اید از قسمت زیر میتوانید مشاهده نمایید.<br><br><br>$str7", "کپی", "") {
            copySavedAccountsToClipboard(activityMustLogin, str7)
        }
    }

    /**
     * Puts the given text on the clipboard, then shows a toast confirming the copy.
     */
    private fun copySavedAccountsToClipboard(activityMustLogin: ActivityMustLogin, str: String) {
        AppUtils.copyToClipboard(activityMustLogin.self, str)
        AppUtils.showToastOnUi(activityMustLogin, "اطلاعات ورود به حساب کاربری کپی شد.", 1)
    }

    /**
     * Does not finish this activity. It only starts the splash screen when a sign-in in this
     * sequence, or elsewhere, has set the pending session flag.
     */
    fun navigateToSplash() {
        if (ActivityCounter.hasPendingSession()) {
            startActivity(Intent(this, ActivitySplash::class.java))
        }
    }

    // Signs in the saved accounts one after another (first, second, third), then goes to the splash screen.
    fun loginWithFirstSavedAccount() {
        // Slot 1 uses the keys without a number suffix; slots 2 and 3 add "2" and "3".
        val userName = "" + SupermarketApp.instance.prefs.getString("LogedUserName", "")
        val password = "" + SupermarketApp.instance.prefs.getString("LogedPassword", "")
        // Both values need at least five characters. A four-character name such as "abcd" makes
        // the slot count as empty, and the sequence moves straight on to slot 2.
        if (userName.length > 4 && password.length > 4) {
            // An account AccountManager already knows is skipped without a request, and its prefs
            // slot is left as it is.
            if (AccountManager.hasAccount(userName)) {
                loginWithSecondSavedAccount()
            } else {
                // Without a network the whole sequence stops here. Slots 2 and 3 are not tried
                // until this screen is created again.
                if (!AppUtils.isNetworkConnected()) {
                    AppUtils.showMessage(this, (R.string.no_internet))
                    return
                }
                // The loading dialog is dismissed at the start of both the response listener and
                // the error listener, so it closes whatever the server answers.
                val showProgress = AppUtils.createLoadingDialog(this)
                val firstAccountSignInRequest = object : JsonPostRequest(
                    1,
                    "https://www.shop-server.example/app/supermarket/login/action.php",
                    Response.Listener { str ->
                        val jsonObject = AppUtils.parseJsonObject(str)
                        // Only the exact value "logInSuccessful" under the key "massage" counts as
                        // success. Any other value, or a missing key, just closes the dialog and
                        // ends the sequence with no message.
                        val optString = AppUtils.getOptString(jsonObject, "massage")
                        val jsonString = Extensions.getJsonString(jsonObject, "shop_code")
                        val jsonString2 = Extensions.getJsonString(jsonObject, "shop_name")
                        val jsonString3 = Extensions.getJsonString(jsonObject, "token")
                        AppUtils.dismissSafely(showProgress)
                        if (optString == "logInSuccessful") {
                            // Checked again inside the callback because the session can change
                            // while the request is in flight. In this case the slot is not blanked
                            // and the sequence stops.
                            if (AccountManager.isLoggedIn() && AccountManager.hasAccount(userName)) {
                                AppUtils.showMessage(this@ActivityMustLogin, (R.string.this_is_same_account))
                                return@Listener
                            }
                            // The slot is blanked before the account is stored. That way a later
                            // run of this screen skips it by the length check instead of signing
                            // in again.
                            SupermarketApp.instance.prefs.edit().putString("LogedUserName", "").apply()
                            SupermarketApp.instance.prefs.edit().putString("LogedPassword", "").apply()
                            // Set before anything else changes, so navigateToSplash at the end of
                            // the sequence will open the splash screen.
                            ActivityCounter.setPendingSession(true)
                            SupermarketApp.instance.setSellerId(null)
                            SupermarketApp.instance.setBuyerId(null)
                            // logout runs before the setters below, so whatever it resets is reset
                            // before the new account's values are written, not after.
                            if (AccountManager.isGuest()) {
                                AccountManager.logout(self)
                            }
                            AccountManager.setUserName(userName)
                            AccountManager.setPassword(password)
                            AccountManager.setShopCode(jsonString)
                            AccountManager.setStoreName(jsonString2)
                            SupermarketApp.instance.sessionInfo.clear()
                            AccountManager.setIsMarketer(false)
                            // The arguments are the user name, shop name, password, shop code,
                            // token and false, matching the values parsed from the response above.
                            // setToken follows separately for the current session.
                            AccountManager.addAccount(userName, jsonString2, password, jsonString, jsonString3, false)
                            SupermarketApp.instance.saveUserName(userName)
                            AccountManager.setToken(jsonString3)
                            PremiumManager.reset()
                            // Only fills the setting when it is still empty. If it already holds
                            // "user1", signing in as "user2" leaves it as "user1".
                            if (SettingTable.instance.getStringSetting("user_name", "").isEmpty()) {
                                SettingTable.instance.putStringSetting("user_name", AccountManager.getUserName())
                            }
                            // Moves on only after all state for this account is written, so the
                            // next slot's hasAccount check sees this account.
                            loginWithSecondSavedAccount()
                        }
                    },
                    Response.ErrorListener { volleyError ->
                        AppUtils.dismissSafely(showProgress)
                        // A network error or timeout shows the error and ends the sequence; later
                        // slots are not tried.
                        AppUtils.showVolleyError(this@ActivityMustLogin, volleyError)
                    }) {
                    // The request body fields are built on a fresh base map from
                    // buildRequestParams each time this is called, then extended with the sign-in
                    // action and the slot's credentials.
                    override fun getParams(): MutableMap<String, String> {
                        val params = AppUtils.buildRequestParams()
                        params["action"] = "signIn"
                        params["userName"] = userName
                        params["password"] = password
                        // The empty-string prefix turns a null device name into the text "null"
                        // rather than failing.
                        params["device_model"] = "" + AppUtils.getDeviceName()
                        return params
                    }
                }

                // The timeout is 20000 ms with one retry and a backoff multiplier of 1.0, so the
                // retry also waits 20000 ms. That makes at most two attempts, about 40 seconds,
                // before the error listener runs.
                firstAccountSignInRequest.setRetryPolicy(DefaultRetryPolicy(20000,
                        1,
                        1.0f))
                SupermarketApp.instance.addToRequestQueue(firstAccountSignInRequest, "")
            }
        } else {
            // An empty or too-short slot 1 never blocks the later slots.
            loginWithSecondSavedAccount()
        }
    }

    /**
     * Same flow as slot 1, using the keys ending in "2". On success, on a known account or on a
     * too-short slot, it continues to slot 3.
     */
    fun loginWithSecondSavedAccount() {
        val userName = "" + SupermarketApp.instance.prefs.getString("LogedUserName2", "")
        val password = "" + SupermarketApp.instance.prefs.getString("LogedPassword2", "")
        if (userName.length > 4 && password.length > 4) {
            // Returning the call's result ends this function at the same time as handing over to
            // slot 3.
            if (AccountManager.hasAccount(userName)) return loginWithThirdSavedAccount()
            if (!AppUtils.isNetworkConnected()) {
                AppUtils.showMessage(this, (R.string.no_internet))
                return
            }
            val showProgress = AppUtils.createLoadingDialog(this)
            val secondAccountSignInRequest = object : JsonPostRequest(
                1,
                "https://www.shop-server.example/app/supermarket/login/action.php",
                Response.Listener { str ->
                    val jsonObject = AppUtils.parseJsonObject(str)
                    val optString = AppUtils.getOptString(jsonObject, "massage")
                    val jsonString = Extensions.getJsonString(jsonObject, "shop_code")
                    val jsonString2 = Extensions.getJsonString(jsonObject, "shop_name")
                    val jsonString3 = Extensions.getJsonString(jsonObject, "token")
                    AppUtils.dismissSafely(showProgress)
                    // As for slot 1, any response other than success ends the sequence here
                    // without a message.
                    if (optString == "logInSuccessful") {
                        if (AccountManager.isLoggedIn() && AccountManager.hasAccount(userName)) {
                            AppUtils.showMessage(this@ActivityMustLogin, (R.string.this_is_same_account))
                            return@Listener
                        }
                        // Blanks only slot 2; slots 1 and 3 in prefs are untouched.
                        SupermarketApp.instance.prefs.edit().putString("LogedUserName2", "").apply()
                        SupermarketApp.instance.prefs.edit().putString("LogedPassword2", "").apply()
                        ActivityCounter.setPendingSession(true)
                        SupermarketApp.instance.setSellerId(null)
                        SupermarketApp.instance.setBuyerId(null)
                        if (AccountManager.isGuest()) {
                            AccountManager.logout(self)
                        }
                        AccountManager.setUserName(userName)
                        AccountManager.setPassword(password)
                        AccountManager.setShopCode(jsonString)
                        AccountManager.setStoreName(jsonString2)
                        SupermarketApp.instance.sessionInfo.clear()
                        AccountManager.setIsMarketer(false)
                        AccountManager.addAccount(userName, jsonString2, password, jsonString, jsonString3, false)
                        SupermarketApp.instance.saveUserName(userName)
                        AccountManager.setToken(jsonString3)
                        PremiumManager.reset()
                        if (SettingTable.instance.getStringSetting("user_name", "").isEmpty()) {
                            SettingTable.instance.putStringSetting("user_name", AccountManager.getUserName())
                        }
                        // After slot 2 succeeds, slot 3 is tried in the same session, so the last
                        // successful slot's values are the ones left in AccountManager.
                        loginWithThirdSavedAccount()
                    }
                },
                Response.ErrorListener { volleyError ->
                    AppUtils.dismissSafely(showProgress)
                    AppUtils.showVolleyError(this@ActivityMustLogin, volleyError)
                }) {
                override fun getParams(): MutableMap<String, String> {
                    val params = AppUtils.buildRequestParams()
                    params["action"] = "signIn"
                    params["userName"] = userName
                    params["password"] = password
                    params["device_model"] = "" + AppUtils.getDeviceName()
                    return params
                }
            }

            secondAccountSignInRequest.setRetryPolicy(DefaultRetryPolicy(20000,
                1,
                1.0f))
            SupermarketApp.instance.addToRequestQueue(secondAccountSignInRequest, "")
        } else {
            loginWithThirdSavedAccount()
        }
    }

    /**
     * Last step of the sequence. Every path that does not stop for an error ends in
     * navigateToSplash instead of another sign-in.
     */
    fun loginWithThirdSavedAccount() {
        val userName = "" + SupermarketApp.instance.prefs.getString("LogedUserName3", "")
        val password = "" + SupermarketApp.instance.prefs.getString("LogedPassword3", "")
        if (userName.length > 4 && password.length > 4) {
            // A known account skips the request and goes straight to the splash check.
            if (AccountManager.hasAccount(userName)) return navigateToSplash()
            if (!AppUtils.isNetworkConnected()) {
                AppUtils.showMessage(this, (R.string.no_internet))
                return
            }
            val showProgress = AppUtils.createLoadingDialog(this)
            val thirdAccountSignInRequest = object : JsonPostRequest(
                1,
                "https://www.shop-server.example/app/supermarket/login/action.php",
                Response.Listener { str ->
                    val jsonObject = AppUtils.parseJsonObject(str)
                    val optString = AppUtils.getOptString(jsonObject, "massage")
                    val jsonString = Extensions.getJsonString(jsonObject, "shop_code")
                    val jsonString2 = Extensions.getJsonString(jsonObject, "shop_name")
                    val jsonString3 = Extensions.getJsonString(jsonObject, "token")
                    AppUtils.dismissSafely(showProgress)
                    if (optString == "logInSuccessful") {
                        if (AccountManager.isLoggedIn() && AccountManager.hasAccount(userName)) {
                            AppUtils.showMessage(this@ActivityMustLogin, (R.string.this_is_same_account))
                            return@Listener
                        }
                        // Blanks only slot 3, matching the keys this function read.
                        SupermarketApp.instance.prefs.edit().putString("LogedUserName3", "").apply()
                        SupermarketApp.instance.prefs.edit().putString("LogedPassword3", "").apply()
                        ActivityCounter.setPendingSession(true)
                        SupermarketApp.instance.setSellerId(null)
                        SupermarketApp.instance.setBuyerId(null)
                        if (AccountManager.isGuest()) {
                            AccountManager.logout(self)
                        }
                        AccountManager.setUserName(userName)
                        AccountManager.setPassword(password)
                        AccountManager.setShopCode(jsonString)
                        AccountManager.setStoreName(jsonString2)
                        SupermarketApp.instance.sessionInfo.clear()
                        AccountManager.setIsMarketer(false)
                        AccountManager.addAccount(userName, jsonString2, password, jsonString, jsonString3, false)
                        SupermarketApp.instance.saveUserName(userName)
                        AccountManager.setToken(jsonString3)
                        PremiumManager.reset()
                        if (SettingTable.instance.getStringSetting("user_name", "").isEmpty()) {
                            SettingTable.instance.putStringSetting("user_name", AccountManager.getUserName())
                        }
                        // The pending session flag was set a few lines above, so this call opens
                        // the splash screen.
                        navigateToSplash()
                    }
                },
                Response.ErrorListener { volleyError ->
                    AppUtils.dismissSafely(showProgress)
                    AppUtils.showVolleyError(this@ActivityMustLogin, volleyError)
                }) {
                override fun getParams(): MutableMap<String, String> {
                    val params = AppUtils.buildRequestParams()
                    params["action"] = "signIn"
                    params["userName"] = userName
                    params["password"] = password
                    params["device_model"] = "" + AppUtils.getDeviceName()
                    return params
                }
            }

            thirdAccountSignInRequest.setRetryPolicy(DefaultRetryPolicy(20000,
                1,
                1.0f))
            SupermarketApp.instance.addToRequestQueue(thirdAccountSignInRequest, "")
        } else {
            // When slot 3 is empty, the splash screen opens only if an earlier slot in this run,
            // or other code, set the pending session flag.
            navigateToSplash()
        }
    }
}
