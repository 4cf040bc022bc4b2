/*
 * Collects a new account's details, validates them locally, registers the account with the server
 * and then stores it as the current account. onCreate leaves at once when the app config disables
 * sign-up or ten accounts already exist; otherwise it builds the form into lytAll. submitSignUp
 * checks the fields in a fixed order, stops at the first failure and posts an AddUserRequest only
 * for a fully valid form. handleSignUpResponse reads the reply. On success it clears the previous
 * user, shop and premium state, saves the new credentials and account entry, and finishes the
 * screen.
 */
package tools.activity.login

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import app.media.AnimationHelper
import app.account.AccountManager
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.SettingTable
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivitySignUp : SecureBaseActivity() {

    lateinit var edtName: MyEditText
    lateinit var edtUserName: MyEditText
    lateinit var edtPass1: MyEditText
    lateinit var edtPass2: MyEditText
    lateinit var edtMobile: MyEditText
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_list_view)
        setHeaderTitle(getString(R.string.signUp))
        setTitleResId(R.string.msg_about_guest)
        disableRefresh()
        // Shows the need-premium dialog and closes the screen in the same step.
        if (SupermarketApp.getAppConfig().isSignUpDisabled()) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                (this)
                , getString(R.string.signUp), getString(R.string.need_premium_to_sign_up)
            )
            finish()
            return
        }

        // Exactly ten stored accounts blocks the form here. handleSignUpResponse checks the same
        // limit again with >= for a logged-in user.
        if (AccountManager.getAccountCount() == 10) {
            AppUtils.showMessage(
                this,
                R.string.cant_add_any_account
            )
            finish()
            return
        }

        lytAll = findViewById(R.id.layoutAll)

        disableRefresh()
        bottomView.hide()

        // The tappable image opens the picker. AddUserRequest later sends whatever getBitmap()
        // returns.
        img = MyImageView(
            self,
            lytAll,
            action = { AppDialogs.showImagePickerDialog(this) }
        ).imageView

        edtName = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.full_name),
            textCapSentences = true,
            maxLength = 30
        )

        edtUserName = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.user_name),
            textCapSentences = true,
            maxLength = 20
        )

        edtPass1 = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.password),
            textCapSentences = true,
            maxLength = 20
        )

        edtPass2 = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.password_verify),
            textCapSentences = true,
            maxLength = 20
        )

        // Mobile uses an integer input type and is sent as typed, since submitSignUp runs no check
        // on it.
        edtMobile = MyEditText(
            self,
            lytAll,
            hint = getString(R.string.mobile),
            inputType = MyEditText.integerType,
            textCapSentences = true,
            maxLength = 50
        )

        MyBtn(
            (this),
            lytAll,
            text = getString(R.string.signUp),
            onClick = { submitSignUp() }
        )

        edtUserName.editText.tag = "en"
        edtPass1.editText.tag = "en"
        edtPass2.editText.tag = "en"

        edtName.requestFocus()
    }

    /**
     * Each check shows its error on one field and returns, so only the first problem is reported.
     * For example, user name "ab c" fails the space check before the pattern, and "abc" passes the
     * pattern but fails the five-character minimum.
     */
    fun submitSignUp() {
        if (!AppUtils.isNetworkConnected()) {
            // A missing network is reported twice, in the bottom view and as a message, and
            // nothing is sent.
            bottomView.postShowCenterText()
            bottomView.setError(getString(R.string.network_not_efficient))
            AppUtils.showMessage(this, R.string.no_network)
            return
        }

        val name = edtName.string
        val userName = edtUserName.string
        val pass1 = edtPass1.string
        val pass2 = edtPass2.string
        val mobile = edtMobile.string

        // A name needs at least 3 characters. The separate empty check gives a different message
        // when the field is blank.
        if (name.length < 1) {
            edtName.showErrorRes(R.string.name_is_empty)
            return
        }
        if (name.length < 3) {
            edtName.showErrorRes(R.string.name_small)
            return
        }

        if (userName.length < 1) {
            edtUserName.showErrorRes(R.string.user_name_empty)
            return
        }
        // The space test comes before the pattern so that a space gets its own message, even
        // though the pattern alone would also reject it.
        if (userName.contains(" ")) {
            edtUserName.showErrorRes(R.string.space_error)
            return
        }
        if (!userName.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtUserName.showErrorRes(R.string.user_name_wrong_msg2)
            return
        }

        if (userName.length < 5) {
            edtUserName.showErrorRes(R.string.user_name_wrong_msg)
            return
        }


        if (pass1.length < 1) {
            edtPass1.showErrorRes(R.string.pass_empty)
            return
        }
        // Passwords follow the same rules as user names: letters, digits and underscore only, with
        // a minimum of 5 characters. They must then equal the confirmation field.
        if (!pass1.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtPass1.showErrorRes(R.string.pass_should_be_english)
            return
        }
        if (pass1.length < 5) {
            edtPass1.showErrorRes(R.string.at_least_5_chars)
            return
        }
        if (pass1 != pass2) {
            edtPass2.showErrorRes(R.string.diff_pass)
            return
        }

        // The values are captured at submit time, so edits made while the request is in flight do
        // not change what is stored on success.
        val done: Response.Listener<String> =
            Response.Listener { response ->
                handleSignUpResponse(
                    this,
                    userName,
                    pass1,
                    name,
                    response
                )
            }

        val error: Response.ErrorListener =
            Response.ErrorListener { error -> onSignUpError(this, error) }

        // The activity itself is passed so that the request can read the picked bitmap when it
        // builds its params.
        val request = AddUserRequest(
            "https://www.shopapp.example/app/supermarket/login/action.php",
            name, userName, pass1, mobile, this, done, error
        )

        request.setRetryPolicy(
            DefaultRetryPolicy(
                10000, 1, 1.0f
            )
        )

        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Email is always sent empty, and device_model holds the text from getDeviceName().
     */
    internal inner class AddUserRequest(
        url: String,
        private val name: String,
        private val userName: String,
        private val pass: String,
        private val mobile: String,
        private val up: ActivitySignUp,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val headers = AppUtils.buildRequestParams()
            headers["action"] = "add_user"
            headers["name"] = "$name"
            headers["email"] = ""
            headers["userName"] = "$userName"
            headers["pass"] = "$pass"
            headers["mobile"] = mobile
            headers["device_model"] = "" + AppUtils.getDeviceName()
            // The image is optional: with no bitmap the base64string field is left out. Otherwise
            // the bitmap is compressed as JPEG at quality 80 and base64-encoded.
            if (up.getBitmap() != null) {
                headers["base64string"] = AppUtils.encodeBitmapBase64(
                    (up.getBitmap())!!,
                    Bitmap.CompressFormat.JPEG, 80
                )
            }
            return headers
        }
    }

    companion object {
        /**
         * Reads the reply's "massage" field, spelled that way, and branches on its value. Any
         * other value falls to the generic error toast.
         */
        private fun handleSignUpResponse(
            up: ActivitySignUp,
            userName: String, pass1: String, name: String,
            response: String
        ) {
            val m = AppUtils.parseJsonObject(response)
            val massage = Extensions.getJsonString(m, "massage")

            when (massage) {
                "signInSuccessful" -> {

                    // Even though the server has created the account, a logged-in user who already
                    // has ten or more accounts gets no local entry, and the screen closes.
                    if (AccountManager.isLoggedIn() && AccountManager.getAccountCount() >= 10) {
                        AppUtils.showMessage(
                            up,
                            R.string.cant_add_any_account
                        )
                        up.finish()
                        return
                    }

                    // The old user, shop and premium state are cleared, and a guest is logged out,
                    // before the new credentials are written. This order keeps the logout from
                    // wiping the values set below.
                    val ss = SupermarketApp
                    ss.setCurrentUser(null)
                    ss.setCurrentShop(null)
                    PremiumManager.reset()
                    if (AccountManager.isGuest()) {
                        AccountManager.logout(up.self)
                    }

                    AccountManager.setIsMarketer(false)

                    val shopCode = Extensions.getJsonString(m, "shop_code")
                    val token = Extensions.getJsonString(m, "token")

                    AccountManager.setUserName(userName)
                    AccountManager.setPassword(pass1)
                    AccountManager.setShopCode(shopCode)
                    AccountManager.setToken(token)
                    AccountManager.setStoreName(name)

                    // shopName is read from the name field again. It matches name unless the field
                    // was edited during the request.
                    AccountManager.addAccount(
                        userName = userName,
                        shopName = up.edtName.string,
                        pass = pass1,
                        shop_code = shopCode,
                        token = token,
                        isMarketer = false
                    )
                    // From here on, userName in this block refers to the stored user_name setting,
                    // shadowing the parameter. The setting is written only when it is empty, so
                    // the first stored user name is kept and later sign-ups do not overwrite it.
                    ss.onUserChanged(userName)
                    val st = SettingTable.instance
                    val userName = st.getStringSetting("user_name", "")
                    if (userName.isEmpty()) {
                        st.putStringSetting("user_name", AccountManager.getUserName())
                    }

                    up.finish()
                }
                "userNameExist" -> {
                    // The duplicate-name error goes on the user name field, with an animation on
                    // that field.
                    AnimationHelper.playResourceAnimation(up.self, up.edtUserName)
                    up.edtUserName.showErrorRes(R.string.user_name_already_exists)
                    up.bottomView.postShowCenterText()
                }
                "errorInServer" -> {
                    AppUtils.showToast(
                        up,
                        up.getString(R.string.internal_server_error)
                    )
                    up.bottomView.postShowCenterText()
                }
                else -> {
                    AppUtils.showToast(
                        up,
                        up.getString(R.string.error_from_server)
                    )
                    up.bottomView.postShowCenterText()
                }
            }
        }

        /**
         * Volley failures are reported through showVolleyError, and the bottom view gets the same
         * postShowCenterText call as the server-error branches.
         */
        private fun onSignUpError(up: ActivitySignUp, error: VolleyError) {
            AppUtils.showVolleyError(up, error)
            up.bottomView.postShowCenterText()
        }
    }
}
