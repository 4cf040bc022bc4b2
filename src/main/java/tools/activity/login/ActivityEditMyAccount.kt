/*
 * Loads the account of the user stored in AccountManager from the server into a form and posts
 * edits back. onCreate builds the fields into lytAll and sends ReadAccountRequest with the stored
 * credentials; populateAccount fills the fields and only then attaches the save listener.
 * saveAccount validates the name and password, detaches that listener and sends
 * EditAccountRequest. handleEditResponse turns the reply into stored credentials and a finish, or
 * into a message and a reattached listener. A cropped image returned to onActivityResult becomes
 * the activity bitmap, which the edit request uploads and a successful reply saves to a file.
 */
package tools.activity.login

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import app.account.AccountManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.yalantis.ucrop.UCrop

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import tools.AppDialogs
import tools.AppUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

import widgets.EditFieldView

class ActivityEditMyAccount : SecureBaseActivity(), View.OnClickListener {
    /**
     * Both request classes post here. The action parameter, readMyAccount or edit, tells them
     * apart.
     */
    private var actionUrl = "https://www.shop.example/app/supermarket/login/action.php"
lateinit var userName: String
lateinit var password: String
    lateinit var btnSignIn: View
lateinit var lytAll: LinearLayout
    lateinit var imgUser: ImageView
lateinit var txtUserName: EditFieldView
 lateinit var edtPass: MyEditText
lateinit var edtMobile: MyEditText
lateinit var edtName: MyEditText
/**
 * Created only when the read request is sent, and dismissed in both of its callbacks. The save
 * path shows no dialog.
 */
private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558466)
        setHeaderTitle(getString(2131953647))
        setTitleResId(2131952758)
        btnSignIn = findViewById<View>(R.id.btnSignIn)
        lytAll = findViewById(R.id.lytAll)
        findViewById<View>(R.id.progressbar).visibility = View.INVISIBLE
        userName = AccountManager.getUserName()
        password = AccountManager.getPassword()
        disableRefresh()
        // Tapping the image runs navigateBack, which opens the image picker dialog.
        imgUser =  MyImageView(self,lytAll, action={navigateBack(this)}).imageView
        edtName = MyEditText(self, lytAll, hint = getString(2131953982),
            autoRTL = true, maxLength = 30)
        txtUserName =
            EditFieldView(self, lytAll, hint = getString(2131954227), maxLength = 50)
        txtUserName.getEditText().tag = "en"
        edtPass = MyEditText(self, lytAll, hint = getString(2131953407),
            autoRTL = true, maxLength = 30)
        edtPass.editText.tag = "en"
        edtPass.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        edtMobile = MyEditText(self, lytAll, hint = getString(2131953518),
            autoRTL = true, type = MyEditText.integerType, maxLength = 30)
        // Runs after every field exists, because populateAccount fills them. btnSignIn has no
        // listener until that succeeds, so saving cannot start before the data arrives.
        fetchAccountData(userName, password)
        window.decorView.let {
            AppUtils.applyFontToViews(it as ViewGroup)
        }
    }

    private fun navigateBack(account: ActivityEditMyAccount){
        AppDialogs.showImagePickerDialog(account)
    }

    private fun fetchAccountData(uName: String?, pass: String?) {
        // When offline, the form stays empty, the button stays inactive, and no dialog is created.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, 2131952130)
            return
        }
        progressDialog = AppUtils.createLoadingDialog(this)
        val request: Request<*> = ReadAccountRequest(uName, pass, actionUrl, { response -> populateAccount(this, response) }
        ) { volleyError -> onFetchError(this, volleyError) }
        // A 10 s timeout with one retry. Volley adds the timeout times the 1.0 multiplier before
        // retrying, so the retry waits 20 s.
        request.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }
    private fun populateAccount(account: ActivityEditMyAccount, response: String?) {
        AppUtils.dismissSafely(account.progressDialog)
        // A null response throws here, after the dialog is dismissed but before any field is
        // touched.
        val json = AppUtils.parseJsonObject(response!!)
        val name = json.getString("name")
        val uName = json.getString("userName")
        val pass = json.getString("password")
        val mobile = json.getString("mobile")
        account.txtUserName.applyText(uName)
        account.edtName.setText(name)
        account.edtPass.setText(pass)
        account.edtMobile.setText(mobile)
        account.btnSignIn.setOnClickListener(account)
        AccountManager.loadProfileImage(account, account.imgUser,false)
    }

    private fun onFetchError(account: ActivityEditMyAccount, volleyError: VolleyError?) {
        AppUtils.dismissSafely(account.progressDialog)
        AppUtils.showVolleyError(account, volleyError)
    }

    /**
     * The checks run in order and stop at the first failure, before the button is touched. A
     * 2-letter name fails the second check, and a 4-character password fails the fourth. The
     * mobile number is not checked.
     */
    fun saveAccount() {
        val sName = edtName.string
        val sPass = edtPass.string
        val sMobile = edtMobile.string
        if (sName.length < 1) {
            edtName.showError(getString(2131953187))
            return
        }
        if (sName.length < 3) {
            edtName.showErrorRes(2131953186)
            return
        }
        if (sPass.length < 1) {
            edtPass.showErrorRes(2131953410)
            return
        }
        if (sPass.length < 5) {
            edtPass.showErrorRes(2131953408)
            return
        }
        // Detached so a second tap cannot send a duplicate edit. Every failure path below and in
        // the callbacks attaches it again.
        btnSignIn.setOnClickListener(null)
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, 2131952130)
            btnSignIn.setOnClickListener(this)
            return
        }
        val request: Request<*> = EditAccountRequest(sName,this, sPass, sMobile, actionUrl,
            { response: String? -> handleEditResponse(sPass, sName, this,response) }
        ) { volleyError -> onEditError(this, volleyError) }
        // Longer than the read: 15 s, then 30 s for the single retry.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    class ReadAccountRequest(private val userName: String?, private val password: String?, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
        : JsonPostRequest(1, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val result = AppUtils.buildRequestParams()
            result["action"] = "readMyAccount"
            // String concatenation turns a null name or password into the text null.
            result["userName"] = "" + userName
            result["password"] = "" + password
            return result
        }
    }

    /**
     * Holds the activity so that getParams reads userName and the picked bitmap at the moment it
     * runs, not when the request is created.
     */
    class EditAccountRequest(private val name: String, private val account : ActivityEditMyAccount, private val pass: String, private val mobile: String, url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener)
        : JsonPostRequest(1, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val result = AppUtils.buildRequestParams()
            result["action"] = "edit"
            result["name"] = "" + name
            result["email"] = ""
            result["userName"] = "" + account.userName
            // password carries the stored current password, while pass carries the new one typed
            // into the form.
            result["password"] = "" + AccountManager.getPassword()
            result["pass"] = "" + pass
            result["mobile"] = mobile
            // A picked image is sent as base64 of a quality-80 JPEG. The time is stored under the
            // user name plus imgEditTimeMilli, so user u1 gets the key u1imgEditTimeMilli. This is
            // written while the parameters are built, before the server answers.
            if (account.getBitmap() != null) {
                val bitmap = account.getBitmap()
                result["base64string"] =
                    AppUtils.encodeBitmapBase64(
                        bitmap!!,
                        Bitmap.CompressFormat.JPEG,
                        80
                    )
                SupermarketApp.prefs.edit()
                    .putLong(
                        AccountManager.getUserName() + "imgEditTimeMilli",
                        System.currentTimeMillis()
                    )
                    .apply()
            }
            return result
        }
    }

    private fun onEditError(account: ActivityEditMyAccount, volleyError: VolleyError?) {
        AppUtils.showVolleyError(account, volleyError)
        account.btnSignIn.setOnClickListener(account)
    }

    /**
     * The body is compared as plain text. Only editSuccessful counts as success, and any unknown
     * reply falls to the else branch.
     */
    private fun handleEditResponse(
        pass: String,
        name: String,
        account: ActivityEditMyAccount,
        response: String?
    ) {
        when (response) {
            "editSuccessful" -> {
                AccountManager.setPassword(pass)
                AccountManager.setStoreName(name)
                account.setResult(Activity.RESULT_OK, Intent())
                // finish does not stop this method, so the picked bitmap is still saved to the
                // image file afterwards.
                account.finish()
                if (account.getBitmap() != null) {
                    val bitmap = account.getBitmap()
                    val appState = SupermarketApp
                    AppUtils.saveBitmapToFile(
                        bitmap!!,
                        appState.imageFileName
                    )
                }
            }
            "userNotExist" -> {
                AppUtils.showMessage(
                    account,
                    2131952460
                )
                account.btnSignIn.setOnClickListener(account)
            }
            "errorInServer" -> {
                AppUtils.showToast(account, account.getString(2131953943))
                account.btnSignIn.setOnClickListener(account)
            }
            else -> {
                AppUtils.showMessage(
                    account,
                    2131952459
                )
                account.btnSignIn.setOnClickListener(account)
            }
        }
    }
    /**
     * Only a successful crop result with data is used. The cropped image is decoded through the
     * content resolver, kept as the activity bitmap for EditAccountRequest, and shown in imgUser.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 69 is UCrop's crop request code
        if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            if (data == null) return
            val resultUri = UCrop.getOutput(data)
            setPhotoTaken(true)
            setBitmap(
                MediaStore.Images.Media.getBitmap(
                    contentResolver,
                    resultUri
                )
            )
            imgUser.setImageBitmap(
                getBitmap()
            )
        }
    }

    /**
     * The activity is the click listener attached to btnSignIn in every path, and only that
     * button's id leads to saveAccount.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnSignIn -> saveAccount()
        }
    }
}
