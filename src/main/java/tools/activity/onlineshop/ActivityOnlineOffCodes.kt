/*
 * Screen for viewing and editing up to five discount codes, each paired with a percentage, on the
 * online shop backend. onCreate builds the five code/percent field pairs into lytAll, wires
 * pull-to-refresh and the save button to loadCodes and saveCodes, then starts a first load.
 * loadCodes posts GetOffCodesRequest and its reply fills the fields by array position; saveCodes
 * checks the percents, turns the filled pairs into a JSON array with Gson and posts it through
 * UpdateOffCodesRequest. Both paths share the swipeRefreshLayout spinner and a loading dialog, and
 * each response and error handler turns the spinner off and dismisses that dialog.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import app.account.AccountManager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONArray
import org.json.JSONException
import tools.AppDialogs
import tools.AppUtils
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import widgets.FormViews

class ActivityOnlineOffCodes : SecureBaseActivity() {

    /**
     * Container that onCreate fills with the intro text, the five field pairs and the save button.
     */
    lateinit var lytAll: LinearLayout
    /**
     * edtCodeN and edtPercentN form pair N, which maps to element N-1 of the loaded array.
     */
    lateinit var edtCode1: MyEditText
    lateinit var edtCode2: MyEditText
    lateinit var edtCode3: MyEditText
    lateinit var edtCode4: MyEditText
    lateinit var edtCode5: MyEditText
    lateinit var edtPercent1: MyEditText
    lateinit var edtPercent2: MyEditText
    lateinit var edtPercent3: MyEditText
    lateinit var edtPercent4: MyEditText
    lateinit var edtPercent5: MyEditText

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setHeaderTitle("لیست کد تخفیف")
        setContentView(R.layout.activity_treasury_base_activity)
        lytAll = findViewById(R.id.lytAll)
        // A pull reloads from the server, overwriting the fields for every position the reply
        // contains.
        swipeRefreshLayout.setOnRefreshListener { loadCodes() }
        bottomView.hide()

        FormViews.createTextView(this,lytAll,"در این قسمت میتوانید کد تخفیف ایجاد کنید.")

        edtCode1 = MyEditText(this,label = "کد تخفیف ۱")
        edtPercent1 = MyEditText(
            this,
            label = "درصد تخفیف ۱",
            type = MyEditText.textType
        )
        FormViews.addPair(this,lytAll,edtPercent1,edtCode1)
        // A star separator goes between pairs, so there is none after the fifth.
        FormViews.createTextView(this,lytAll,"*",gravity = Gravity.CENTER)

        edtCode2 = MyEditText(this,label = "کد تخفیف ۲")
        edtPercent2 = MyEditText(
            this,
            label = "درصد تخفیف ۲",
            type = MyEditText.textType
        )
        FormViews.addPair(this,lytAll,edtPercent2,edtCode2)
        FormViews.createTextView(this,lytAll,"*",gravity = Gravity.CENTER)

        edtCode3 = MyEditText(this,label = "کد تخفیف ۳")
        edtPercent3 = MyEditText(
            this,
            label = "درصد تخفیف ۳",
            type = MyEditText.textType
        )
        FormViews.addPair(this,lytAll,edtPercent3,edtCode3)
        FormViews.createTextView(this,lytAll,"*",gravity = Gravity.CENTER)

        edtCode4 = MyEditText(this,label = "کد تخفیف ۴")
        edtPercent4 = MyEditText(
            this,
            label = "درصد تخفیف ۴",
            type = MyEditText.textType
        )
        FormViews.addPair(this,lytAll,edtPercent4,edtCode4)
        FormViews.createTextView(this,lytAll,"*",gravity = Gravity.CENTER)

        edtCode5 = MyEditText(this,label = "کد تخفیف ۵")
        edtPercent5 = MyEditText(
            this,
            label = "درصد تخفیف ۵",
            type = MyEditText.textType
        )
        FormViews.addPair(this,lytAll,edtPercent5,edtCode5)

        MyBtn(
            mContext = self , wrapLayout = lytAll , text = "ذخیره" , icon = R.string.icon_save
        ){ saveCodes() }

        // This runs after all the lateinit fields are assigned, because handleLoadResponse writes
        // into them.
        loadCodes()
    }

    fun saveCodes()
    {
        // Offline saves stop here, before validation, so no request or dialog is created.
        if (!AppUtils.isNetworkConnected())
        {
            AppUtils.showMessage(
                this,
                R.string.error_no_internet_connection_available
            )
            swipeRefreshLayout.isRefreshing = false
            return
        }

        // A discount percentage that is not a number, or is above 100, is rejected
        if(!isPercentValid(edtPercent1) ||
            !isPercentValid(edtPercent2) ||
            !isPercentValid(edtPercent3) ||
            !isPercentValid(edtPercent4) ||
            !isPercentValid(edtPercent5) ||
            edtPercent1.double>100 ||
            edtPercent2.double>100 ||
            edtPercent3.double>100 ||
            edtPercent4.double>100 ||
            edtPercent5.double>100)
        {
            val title = getString(R.string.title_alert)
            val message = getString(R.string.message_discount)
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this,
                title = title,
                message = message
            )
            return
        }

        // Only rows where both code and percent are filled are sent. Blank rows in between are
        // dropped, so filling rows 1 and 3 gives a two-element array.
        val codes = ArrayList<OffCode>()
        if(edtCode1.string.isNotEmpty() && edtPercent1.string.isNotEmpty()) codes.add(OffCode(edtCode1.string,edtPercent1.string))
        if(edtCode2.string.isNotEmpty() && edtPercent2.string.isNotEmpty()) codes.add(OffCode(edtCode2.string,edtPercent2.string))
        if(edtCode3.string.isNotEmpty() && edtPercent3.string.isNotEmpty()) codes.add(OffCode(edtCode3.string,edtPercent3.string))
        if(edtCode4.string.isNotEmpty() && edtPercent4.string.isNotEmpty()) codes.add(OffCode(edtCode4.string,edtPercent4.string))
        if(edtCode5.string.isNotEmpty() && edtPercent5.string.isNotEmpty()) codes.add(OffCode(edtCode5.string,edtPercent5.string))

        val gson = Gson()
        val arrCategories = gson.toJson(codes)
        // Turned back off by handleUpdateResponse or handleUpdateError.
        swipeRefreshLayout.isRefreshing = true
        val dialog = AppUtils.createLoadingDialog(self)
        val request = UpdateOffCodesRequest(
            arrCategories,
            { response ->
                handleUpdateResponse(dialog, response)
            },
            { error ->
                handleUpdateError(dialog, error)
            }
        )
        // Volley's policy: 25 s timeout and one retry. With multiplier 1.0 the retry's timeout
        // grows to 50 s.
        request.retryPolicy =
            DefaultRetryPolicy(25000, 1, 1.0f)
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Blank text counts as valid so empty rows pass. Otherwise the text needs at least one digit,
     * and all its non-digit characters together must be exactly one ".", "٫" or "/". So "12.5" and
     * "1/2" pass, while "1.2.3" (separators "..") and "-5" fail. isDigit accepts Unicode digits
     * such as Persian numerals.
     */
    private fun isPercentValid(edt: MyEditText): Boolean
    {
        val text = edt.string.trim()
        val separators = text.filter { !it.isDigit() }
        return text.isEmpty() || (text.any { it.isDigit() } && (separators.isEmpty() || separators == "." || separators == "٫" || separators == "/"))
    }

    /**
     * Only the literal replies "error" and "ok" produce a dialog. Any other reply just clears the
     * spinner and loading dialog.
     */
    private fun handleUpdateResponse(dialog: Dialog?, response: String)
    {
        swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(dialog)
        if (response == "error")
        {
            val title = getString(R.string.title_alert)
            val message = getString(R.string.error_server_general)
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this,
                title = title,
                message = message
            )
            return
        }

        if (response == "ok")
        {
            val title = getString(R.string.title_alert)
            val message = getString(R.string.message_off_codes_updated)
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this,
                title = title,
                message = message
            )
        }

    }

    private fun handleUpdateError(dialog: Dialog?, error: VolleyError)
    {
        AppUtils.showVolleyError(this, error)
        AppUtils.dismissSafely(dialog)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Posts the JSON array built in saveCodes as off_code, along with the account's username and
     * password and the action name the backend switches on.
     */
    class UpdateOffCodesRequest(private val codesJson: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(
        Request.Method.POST,
        "https://www.shop-backend.example/app/supermarket/online_shop/action.php",
        listener,
        errorListener) {

        override fun getParams(): MutableMap<String,String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "update_off_code"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            params["off_code"] = codesJson.toString()
            return params
        }
    }

    /**
     * Same offline guard and request setup as saveCodes, but no input is read.
     */
    fun loadCodes()
    {
        if (!AppUtils.isNetworkConnected())
        {
            AppUtils.showMessage(
                this,
                R.string.error_no_internet_connection_available
            )
            swipeRefreshLayout.isRefreshing = false
            return
        }

        swipeRefreshLayout.isRefreshing = true
        val dialog = AppUtils.createLoadingDialog(self)
        val request = GetOffCodesRequest(
            { response ->
                handleLoadResponse(dialog, response)
            },
            { error ->
                handleLoadError(dialog, error)
            })
        request.retryPolicy =
            DefaultRetryPolicy(25000, 1, 1.0f)
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * The spinner and dialog are cleared first, so every branch below leaves them closed.
     */
    private fun handleLoadResponse(dialog: Dialog?, response: String)
    {
        swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(dialog)
        if (response == "error")
        {
            val title = getString(R.string.title_alert)
            val message = getString(R.string.error_server_general)
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this,
                title = title,
                message = message
            )
            return
        }

        // An empty reply leaves all fields as they are.
        if(response == "")
        {
            swipeRefreshLayout.isRefreshing = false
            return
        }

        try {
            // Only the first five codes have fields on this screen
            val jsonArray = JSONArray(response)
            val len = jsonArray.length()
            // Fields beyond the array length keep their old text. A two-element reply, for
            // example, leaves pairs 3 to 5 unchanged.
            for (i in 0 until len)
            {
                val jsonObject = jsonArray.getJSONObject(i)
                // Each element must be an object with "code" and "percent" keys read through
                // getOptString. A non-object element makes getJSONObject throw into the catch
                // below.
                val code = AppUtils.getOptString(jsonObject, "code")
                val percent = AppUtils.getOptString(jsonObject, "percent")
                if(i == 0)
                {
                    edtCode1.setText(code)
                    edtPercent1.setText(percent)
                }
                if(i == 1)
                {
                    edtCode2.setText(code)
                    edtPercent2.setText(percent)
                }
                if(i == 2)
                {
                    edtCode3.setText(code)
                    edtPercent3.setText(percent)
                }
                if(i == 3)
                {
                    edtCode4.setText(code)
                    edtPercent4.setText(percent)
                }
                if(i == 4)
                {
                    edtCode5.setText(code)
                    edtPercent5.setText(percent)
                }
            }
            swipeRefreshLayout.isRefreshing = false
        } catch (e: JSONException) {
            // A malformed reply may already have filled earlier fields before the exception, and
            // those values stay.
            swipeRefreshLayout.isRefreshing = false
            AppUtils.showMessage(
                this,
                R.string.error_server_general
            )
            AppUtils.dismissSafely(dialog)
        }
    }

    /**
     * Mirrors handleUpdateError: reports the Volley error, then clears the dialog and spinner.
     */
    private fun handleLoadError(dialog: Dialog?, error: VolleyError)
    {
        AppUtils.showVolleyError(this, error)
        AppUtils.dismissSafely(dialog)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Uses the same endpoint as UpdateOffCodesRequest. Only the action value get_off_code and the
     * missing off_code parameter tell the two apart.
     */
    class GetOffCodesRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(
        Request.Method.POST, "https://www.shop-backend.example/app/supermarket/online_shop/action.php", listener, errorListener) {
        override fun getParams(): MutableMap<String,String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "get_off_code"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            return params
        }
    }

}
