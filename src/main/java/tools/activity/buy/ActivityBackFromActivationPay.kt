/*
 * Shows the outcome of an activation purchase when the app is reopened with a payment return link.
 * The link's authority query parameter is posted to the server, and the JSON reply is rendered
 * into one vertical layout. A swipe refresh clears that layout and repeats the request. The
 * network response listener parses the reply and chooses one of three views from its result field:
 * not found, error, or the purchased package with its payment details. The loading dialog opened
 * before each request is dismissed by whichever listener fires.
 */
package tools.activity.buy

import app.account.AccountManager
import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONObject
import premium.PremiumManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import widgets.ExpandableSection
import widgets.FormViews

/**
 * Every request and render goes through loadAuthorityInfo, so the activity's state is limited to
 * the three fields below.
 */
class ActivityBackFromActivationPay : SecureBaseActivity() {
    /**
     * Set from the launching link on each load and read later, when the request body is built, so
     * the value sent is whatever this field holds at that moment.
     */
    var authority: String? = null
        private set
    /**
     * Bound in onCreate before the first load. Every result view is added here, and it is emptied
     * at the start of each load.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Created for each request and dismissed by both the success listener and the error listener,
     * so one of them always closes it.
     */
    private var dialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_scroll_base)

        bottomView.hideCenterBtn()
        setHeaderTitle(getString(R.string.activation_result))


        // Must be bound before the connectivity check so that lytAll is initialised even on the
        // early return. That return also skips the first load and leaves the refresh listener
        // unattached.
        lytAll = findViewById(R.id.lytAll)
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.no_internet_access))
            return
        }
        loadAuthorityInfo()
        swipeRefreshLayout.setOnRefreshListener { onRefresh(this) }


    }

    /**
     * The request runs asynchronously, so the spinner is stopped right away instead of when the
     * reply arrives.
     */
    private fun onRefresh(activity: ActivityBackFromActivationPay) {
        activity.loadAuthorityInfo()
        activity.swipeRefreshLayout.isRefreshing = false

    }

    /**
     * Clearing lytAll first keeps a refresh from stacking a second copy of the result under the
     * first. An error message is shown instead of a request when the link or its authority is
     * missing or empty.
     */
    fun loadAuthorityInfo() {

        lytAll.removeAllViews()

        // The return link arrives as the intent's data URI. A plain launch without one gives null
        // and falls to the error text.
        var data: Uri? = intent.data

        if (data == null) {
            FormViews.createTextView(this, lytAll, AppUtils.wrapBold("<br>" + getString(R.string.wrong_results)), R.color.red_700, 0f, Gravity.CENTER, 0, false, null)
            return
        }
        this.authority = data.getQueryParameter("authority")
        // An authority present but empty (for example "?authority=") is treated the same as one
        // that is absent.
        if (this.authority == null || this.authority!!.isEmpty()) {
            FormViews.createTextView(this, lytAll, AppUtils.wrapBold("<br>" + getString(R.string.wrong_results)), R.color.red_700, 0f, Gravity.CENTER, 0, false, null)
            return
        }
        this.dialog = AppUtils.createLoadingDialog(this)
        // Both listeners pass this activity explicitly, and each one dismisses the loading dialog
        // opened just above.
        val responseListener: Response.Listener<String> = Response.Listener<String> { response -> handleServerResponse(this, response) }
        val errorListener: Response.ErrorListener = Response.ErrorListener { error -> handleVolleyError(this, error) }

        val postRequest = object : JsonPostRequest(Request.Method.POST, "https://api.example/app/supermarket/buy/actions.php", responseListener, errorListener) {
            // Volley calls this when it builds the request body. The common parameters come first,
            // then the action name, the authority and the account fields from AccountManager.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = AppUtils.buildRequestParams()


                params.put("action", "getAuthorityInfo")
                // Concatenating with an empty string turns the nullable field into text. It cannot
                // be null here, because the checks above returned early.
                params.put("authority", "" + authority)

                params.put("username", AccountManager.getUserName())
                params.put("password", AccountManager.getPassword())
                params.put("shop_code", AccountManager.getShopCode())


                return params
            }
        }
        // Allows 15000 ms per attempt and keeps Volley's default retry count and backoff
        // multiplier.
        postRequest.setRetryPolicy(DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        SupermarketApp.addToRequestQueue(postRequest, "")

    }


    /**
     * Runs on a successful HTTP reply. It closes the dialog, shows any server message, and then
     * builds views according to result. A result other than the three handled values adds nothing,
     * so the layout stays empty apart from font styling.
     */
    private fun handleServerResponse(activity: ActivityBackFromActivationPay, response: String) {
        AppUtils.dismissSafely(this.dialog)

        val jsonObject: JSONObject = AppUtils.parseJsonObject(response)
        val result = Extensions.getJsonString(jsonObject, "result")
        val message = Extensions.getJsonString(jsonObject, "message")
        // A non-empty message pops up a dialog in addition to the result views, whatever the
        // result is.
        if (message.length > 0) {

            AppDialogs.showTwoButtonDialogWithDefaults(
                self,
                getString(R.string.be_aware),
                message
            )
        }


        // These three values are read before the branch but are only used in the pay_exist case.
        // The amount comes from the key "amoung" and the date from "payment_data".
        val isPayed = Extensions.getJsonBoolean(jsonObject, "is_payed")
        val purchaseDate = Extensions.getJsonString(jsonObject, "payment_data")
        val purchaseGoldAmount = Extensions.getJsonLong(jsonObject, "amoung")
        when (result) {
            "pay_not_exist" -> {
                FormViews.createTextView(
                    activity,
                    activity.lytAll,
                    AppUtils.wrapBold("<br>" + getString(R.string.buy_card_one_year_not_exist) + "<br>"),
                    0,
                    0f,
                    Gravity.CENTER,
                    0,
                    false,
                    null
                )


                // Lets the user reach the contact screen when the server has no record of this
                // payment.
                MyBtn(
                    self,
                    activity.lytAll,
                    0,
                    getString(R.string.contact_with_us),
                    0,
                    false,
                    0,
                    0f,
                    0f,
                    0,
                    0,
                    null,
                    { retryNotExist(activity) })
            }

            "error" -> {
                FormViews.createTextView(
                    activity,
                    activity.lytAll,
                    AppUtils.wrapBold("<br>" + getString(R.string.wrong_results) + "<br>"),
                    0,
                    0f,
                    Gravity.CENTER,
                    0,
                    false,
                    null
                )


                // The error case offers the same contact action as the not-found case.
                MyBtn(
                    self,
                    activity.lytAll,
                     0,
                    getString(R.string.contact_with_us),
                    0,
                    false,
                    0,
                    0f,
                    0f,
                    0,
                    0,
                    null,
                    { retryError(activity) })

            }

            "pay_exist" -> {

                // The sku field carries a JSON object encoded as a string, so it is parsed a
                // second time before its fields can be read.
                val sku = AppUtils.parseJsonObject(Extensions.getJsonString(jsonObject, "sku"))

                val subscription = Extensions.getJsonString(sku, "subscription")
                val subscription_duration = Extensions.getJsonLong(sku, "subscription_duration")
                val subscription_desk = Extensions.getJsonString(sku, "subscription_desk")
                val subscription_duration_desk =
                    Extensions.getJsonLong(sku, "subscription_duration_desk")
                val subscription_web = Extensions.getJsonString(sku, "subscription_web")
                val marketer_count = Extensions.getJsonInt(sku, "marketer_count")
                val store_count = Extensions.getJsonInt(sku, "store_count")
                val advanced_product = Extensions.getJsonInt(sku, "advanced_product")
                val shipping_control = Extensions.getJsonInt(sku, "shipping_control")
                val sms_panel = Extensions.getJsonInt(sku, "sms_panel")
                val extra_sms = Extensions.getJsonInt(sku, "extra_sms")
                val online_shop = Extensions.getJsonInt(sku, "online_shop")

                // The tier label is chosen by substring. A subscription containing "gold" gets the
                // gold label even if it also contains "silver", and one containing neither leaves
                // the label empty.
                val isGold = subscription.contains("gold")
                var isType = ""
                var durationType = ""
                if (isGold) {
                    isType = "طلایی"
                } else if (subscription.contains("silver")) {
                    isType = "نقره\u200cای"
                }
                // Only durations 1 and 8 have labels. Any other value leaves durationType empty,
                // so the row shows just the tier label and a trailing space.
                if (subscription_duration == 1L) {
                    durationType = "یکساله"
                } else if (subscription_duration == 8L) {
                    durationType = "نامحدود"
                }


                // The first collapsible section holds the package features, and its title includes
                // the current username.
                var expandableSection = ExpandableSection(
                    activity,
                    activity.lytAll,
                    0,
                    0f,
                    getString(R.string.general_information_holder) + " (" + AccountManager.getUserName() + ")",
                    false,
                    true,
                    null,
                    0,
                    null,
                    null
                )
                // A local alias for the FormViews object. Every call below goes through it.
                var formViews: FormViews = FormViews
                // Each feature row is added only when its field is present. For example,
                // marketer_count 3 adds a row showing 3 followed by a count label, while 0 adds no
                // row.
                if (subscription.length > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,

                        getString(R.string.subscription_type),
                        AppUtils.wrapBold(isType + " " + durationType),
                        false, 0
                    )

                }

                if (subscription_web.length > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.web_shop_type).replace(":", ""),
                        "*",
                        false, 0
                    )
                }
                if (subscription_duration_desk > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                       getString(R.string.desk_shop_type).replace(":", ""),
                        "*",
                        false, 0
                    )
                }
                // Unlike the other flags, advanced_product must equal exactly 1. A value of 2
                // would add no row.
                if (advanced_product == 1) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.advanceed_product_management),
                        "*",
                        false, 0
                    )
                }
                if (shipping_control > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.shipping_control_monster),
                        "*",
                        false, 0
                    )
                }
                if (marketer_count > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.marketers_count),
                        AppUtils.wrapBold(marketer_count.toString() + " عدد "),
                        false, 0
                    )
                }
                if (store_count > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.branches_count),
                        AppUtils.wrapBold(store_count.toString() + " عدد "),
                        false, 0
                    )
                }
                if (sms_panel > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.sms_panel_information),
                        "*",
                        false, 0
                    )
                }
                if (extra_sms > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.free_sms_number),
                        AppUtils.wrapBold(extra_sms.toString() + " عدد "),
                        false, 0
                    )
                }
                if (online_shop > 0) {
                    formViews.createTableRow(
                        activity,
                        expandableSection.lytBody,
                        getString(R.string.web_shop),
                        "*",
                        false, 0
                    )
                }
                // Runs after every feature row exists, so the striping covers all the rows added
                // above.
                formViews.alternateRowBackgrounds(activity, expandableSection.lytBody, false)
                // The variable is reused for the second section, which holds the payment details.
                // The first section stays in lytAll.
                expandableSection = ExpandableSection(
                    activity,
                    activity.lytAll,
                    0,
                    0f,
                    getString(R.string.ryal_buy_info),
                    false,
                    true,
                    null,
                    0,
                    null,
                    null
                )

                // The date string is formatted by AppUtils before it is shown in bold.
                formViews.createTableRow(
                    activity,
                    expandableSection.lytBody,
                    getString(R.string.purchase_date),
                    AppUtils.wrapBold(
                        AppUtils.formatDateWithTime(
                            purchaseDate,
                            false,
                            true
                        )
                    ),
                    false, 0
                )
                // The amount is formatted as plain digits and given a fixed currency suffix.
                formViews.createTableRow(
                    activity,
                    expandableSection.lytBody,
                    getString(R.string.purchase_goldAmount),
                    PriceFormatter.formatPlain(purchaseGoldAmount)+" تومان ",
                    false, 0
                )

                // The paid flag picks the closing text. When it is true, a success line goes
                // inside the payment section and a thank-you line goes below it in lytAll. When it
                // is false, a notice that this package was bought before goes inside the section.
                if (isPayed) {
                    formViews.createTextView(
                        activity,
                        expandableSection.lytBody,
                        AppUtils.wrapBold("<br>" + getString(R.string.buy_ok) + "<br>"),
                        R.color.green_700,
                        0f,
                        Gravity.CENTER,
                        0,
                        false,
                        null
                    )
                    formViews.createTextView(
                        activity,
                        activity.lytAll,
                        AppUtils.wrapBold("<br>" + getString(R.string.buy_thanks)),
                        R.color.sky_700,
                        0f,
                        Gravity.CENTER,
                        0,
                        false,
                        null
                    )


                } else {
                    formViews.createTextView(
                        activity,
                        expandableSection.lytBody,
                        "<br>" + getString(R.string.you_have_bought_this_one_before),
                        R.color.red_700,
                        0f,
                        Gravity.CENTER,
                        0,
                        false,
                        null
                    )
                }

                // Stripes the payment section's rows, using the same call as for the first
                // section.
                formViews.alternateRowBackgrounds(activity, expandableSection.lytBody, false)
                // Triggered only after a pay_exist reply, once both sections are built.
                PremiumManager.checkPremium(false, activity)
            }
        }
        // Runs after the views are built, so the font pass over the whole window also reaches the
        // rows and texts just added.
        val currentWindow = this.window
        val mContentView = currentWindow.getDecorView()
        AppUtils.applyFontToViews(mContentView as ViewGroup)
    }

    /**
     * Both contact handlers do the same thing, and each is bound to its own result branch.
     */
    private fun retryNotExist(activity: ActivityBackFromActivationPay) {
        AppDialogs.openContactUs(activity)
    }

    private fun retryError(activity: ActivityBackFromActivationPay) {
        AppDialogs.openContactUs(activity)
    }

    /**
     * The failure path only shows the Volley error and closes the dialog. No views are added, so
     * lytAll stays empty until the user refreshes.
     */
    private fun handleVolleyError(activity: ActivityBackFromActivationPay, error: VolleyError) {
        AppUtils.showVolleyError(activity, error)
        AppUtils.dismissSafely(activity.dialog)
    }

}
