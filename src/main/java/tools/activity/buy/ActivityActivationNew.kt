/*
 * Lets a logged-in store owner pick subscription tiers and add-on services, shows a running total
 * priced from server data, and starts payment for that selection. onCreate wires every checkbox
 * and number picker so that any change calls updatePrices, then calls loadPrices, whose response
 * fills the price fields, labels and visibilities and recomputes the total. Tapping a positive
 * total runs startPayment. That either goes through the Poolakey in-app purchase flow, which
 * consumes the purchase and then verifies it with the server, or asks the server for a payment
 * link that is opened with an ACTION_VIEW intent. Discount codes, activation codes and
 * card-to-card details are handled in popup dialogs. Every network call replaces the shared
 * progressDialog, and its handlers dismiss it.
 */
package tools.activity.buy

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback

import org.json.JSONException
import org.json.JSONObject

import premium.PremiumManager

import app.account.AccountManager

import tools.Extensions
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.ActivityShowSubscriptionDifference
import tools.activity.SecureBaseActivity
import tools.activity.login.ActivityViewAccount
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker

import widgets.EditFieldView
import widgets.FormViews
import widgets.addActionButton

import ir.cafebazaar.poolakey.entity.PurchaseInfo as PurchaseEntity
import ir.cafebazaar.poolakey.request.PurchaseRequest as PaymentRequest

class ActivityActivationNew : SecureBaseActivity(), View.OnClickListener {

    /**
     * Hint label inside the discount dialog's edit field. showOffCodeDialog captures it and
     * handleOffCodeResponse turns it green with a success text. It stays null until that dialog
     * has been opened once, which is why every use goes through a safe call.
     */
    private var txtOffCodeHint: TextView? = null
    private var initialized = false
    /**
     * Copied from AccountManager in onCreate. sendPurchaseToServer and startPayment read it
     * through getUsername and force-unwrap it, so it must be set before either request builds its
     * parameters.
     */
    private var usernameValue: String? = null
    /**
     * Price of one extra store from the price response. updatePrices multiplies it by the store
     * picker's count when multi-store is checked.
     */
    private var extraStorePriceValue = 0
    private var advancedProductPriceValue = 0
    /**
     * Loading dialog shared by every request in this screen. Each new request replaces the
     * reference, so the success and error handlers dismiss whichever dialog was created last.
     */
    private var progressDialog: Dialog? = null

    /**
     * Runs startPayment. updatePrices attaches it to the total text only while the total is
     * positive, so a zero total cannot start a payment.
     */
    private var payClickListener: View.OnClickListener? = null

    /**
     * The four Android tiers. Their listeners in onCreate let a user click leave at most one of
     * them checked. Premium setup can still check several of them at once while disabling them.
     */
    lateinit var chkAndroidSilver1: CheckBox
    lateinit var chkAndroidSilver8: CheckBox
    lateinit var chkAndroidGold1: CheckBox
    lateinit var chkAndroidGold8: CheckBox

    /**
     * The desktop tiers form a second group of four with the same one-checked-at-a-time rule. That
     * group is independent of the Android group.
     */
    lateinit var chkDesktopSilver1: CheckBox
    lateinit var chkDesktopSilver8: CheckBox
    lateinit var chkDesktopGold1: CheckBox
    lateinit var chkDesktopGold8: CheckBox
    lateinit var chkIosGold1: CheckBox

    /**
     * The web and iOS gold options are not part of any exclusive group. Each is added to the total
     * on its own.
     */
    lateinit var chkWebGold1: CheckBox

    lateinit var chkOnlineShop: CheckBox

    lateinit var chkOnlineCatalog: CheckBox
    lateinit var chkAdvancedProduct: CheckBox

    lateinit var chkMultiStore: CheckBox
    lateinit var chkMarketer: CheckBox
    lateinit var chkShippingControl: CheckBox

    lateinit var chkSmsPanel: CheckBox

    /**
     * Poolakey payment client bound to this activity. It is created on first access, and both the
     * purchase flow and every consume call go through it.
     */
    val bazzarPayment: Payment by lazy { Payment(this) }
    /**
     * Set from the response's haveTax flag. It only reveals the tax notice layout and is never
     * used in any total.
     */
    private var haveTax = false
    lateinit var marketerNumberPicker: MyNumberPicker
    lateinit var storeNumberPicker: MyNumberPicker

    lateinit var extraSmsPicker: MyNumberPicker
    lateinit var lytExtraSms: LinearLayout
    lateinit var txtExtraSms: TextView

    /**
     * Raw server value of the form "number&description". showCard2CardDialog splits it on the
     * ampersand, and the card-to-card row is offered only when it has at least two characters and
     * Bazaar is not installed.
     */
    private var card2card: String? = null
    /**
     * Read from the required gold_marketer_off key in the price response. Because getString throws
     * when the key is absent, that key must be present for the rest of the response handling to
     * run.
     */
    private var goldMarketerOff: String? = null
    private var txtTotalPrice: TextView? = null
    private var txtOffCode: MyEditText? = null
    private var txtPhone: MyEditText? = null

    /**
     * Prices, in currencyUnit, come from the price response and stay 0 until it arrives.
     * updatePrices hides any tier whose price is 0.
     */
    private var gold1Price = 0
    private var silver1Price = 0
    private var gold1DeskPrice = 0
    private var gold1WebPrice = 0
    private var gold1IosPrice = 0

    private var vipPrice = 0
    private var gold8Price = 0
    private var silver8Price = 0
    private var silver1DeskPrice = 0
    private var gold8DeskPrice = 0
    private var silver8DeskPrice = 0

    /**
     * extraSmsCost is charged per extra SMS. freeSmsCount is only shown in the SMS panel label and
     * never affects a total.
     */
    private var extraSmsCost = 0
    private var freeSmsCount = 0

    /**
     * Price of one marketer. updatePrices multiplies it by the marketer picker's count when the
     * marketer option is checked.
     */
    private var marketerPricing = 0
    private var shippingControlPrice = 0
    private var smsPanelPrice = 0
    private var onlineShopPrice = 0
    private var onlineCatalogPrice = 0
    private var txtOffAction: TextView? = null
    /**
     * Refreshed on every price response from whether a specific store package is installed. It
     * decides whether startPayment uses the in-app purchase or the server payment link, and
     * whether the card-to-card row is considered at all.
     */
    private var bazaarAvailable = false
    /**
     * Shown until the price response supplies its "currency" value, and appended after every price
     * label and the total.
     */
    private var currencyUnit = "تومان"

    /**
     * The starting value is replaced the first time updatePrices runs. After that it always holds
     * the last computed total. Both payment requests send this value as "amount", and
     * startBazaarPurchase rejects anything under 100.
     */
    private var totalPriceAmount = 100000
    /**
     * Discount percentage applied in updatePrices, kept between 0 and 50. It comes from the price
     * response or from a discount code the server has accepted.
     */
    private var offCodePercent = 0

    lateinit var txtOffFromServer: TextView
    /**
     * Discount code sent as invent_code by startPayment. It is filled from the response's off_code
     * or from a code the user validated in the dialog.
     */
    private var offCode = ""

    /**
     * Description pages opened by the two info buttons. They stay empty until the price response
     * sets them.
     */
    private var onlineStoreDescLink = ""
    private var onlineCatalogDescLink = ""

    /**
     * Writes only the throwable's message to the info log. The stack trace is dropped.
     */
    private fun logThrowable(throwable: Throwable) {
        Log.i("wsedfvwe32er23r", throwable.message.toString())
    }

    /**
     * Opens the screen that compares subscription types. openSubscriptionInfo starts the same
     * activity from the info button.
     */
    private fun showSubscriptionDifferenceAction() {
        startActivity(
            Intent(
                self,
                ActivityShowSubscriptionDifference::class.java
            )
        )
    }

    /**
     * Called from startBazaarPayment once consumeProduct hands over its callback. A successful
     * consume continues to server verification through verifyPurchaseAfterConsume. A failed
     * consume is only logged, so the purchase is then never reported to the server.
     */
    private fun onConsumeProduct(purchaseEntity: PurchaseEntity, consumeCallback: ConsumeCallback) {
        progressDialog = AppUtils.createLoadingDialog(this)
        consumeCallback.consumeSucceed {
            verifyPurchaseAfterConsume(purchaseEntity)
        }
        consumeCallback.consumeFailed {
            logThrowable(it)
        }
    }

    /**
     * Fetches the current prices and any server-side discount. On success handlePricesResponse
     * runs, and on failure onPricesError runs. Without a network connection it shows a toast,
     * stops the pull-to-refresh spinner and sends nothing.
     */
    fun loadPrices() {
        if (AppUtils.isNetworkConnected().not()) {
            AppUtils.showToast(this, getString(R.string.noInternetIsAvailable))
            swipeRefreshLayout.isRefreshing = false
            return
        }

        // Hides the total until handlePricesResponse shows it again, and shows the discount button
        // again in case an accepted code had hidden it.
        findViewById<View>(R.id.ltyTotalPrice).visibility = View.GONE
        findViewById<View>(R.id.btnOffCode).visibility = View.VISIBLE

        // Clears any earlier discount before the reload. If the response carries a new server
        // discount, handlePricesResponse sets the percentage again.
        offCodePercent = 0
        progressDialog = AppUtils.createLoadingDialog(this)

        val listener: Response.Listener<String> = Response.Listener { result ->
            handlePricesResponse(result)
        }

        val errorListener: Response.ErrorListener = Response.ErrorListener { error ->
            onPricesError(error)
        }

        // Anonymous POST request. Volley calls getParams when it builds the body, so the account
        // credentials and country code are read at send time, not when this object is created.
        val jsonPostRequest = object : JsonPostRequest(
            Request.Method.POST,
            "https://www.store-panel.example/app/supermarket/actions.php",
            listener,
            errorListener
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "prices_api2"
                params["username"] = AccountManager.getUserName()
                params["password"] = AccountManager.getPassword()
                params["country"] = "" + AppUtils.getCountryCode(this@ActivityActivationNew)
                return params
            }
        }
        // 10-second timeout with one retry. A backoff multiplier of 1.0 makes Volley give that
        // retry double the timeout.
        jsonPostRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                1,
                1.0f
            )
        )
        SupermarketApp.addToRequestQueue(jsonPostRequest, "")
    }

    /**
     * Stops the loaders, reads every price and option from the JSON, updates labels and
     * visibility, then recomputes the total. Every field is read before any label is built,
     * because the labels embed the prices.
     */
    private fun handlePricesResponse(response: String) {
        findViewById<View>(R.id.ltyTotalPrice).visibility = View.VISIBLE
        swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(progressDialog)

        try {
            val json = AppUtils.parseJsonObjectSafe(response)
            currencyUnit = AppUtils.getOptString(json, "currency")

            // Checked on every refresh, so installing or removing that store app changes the
            // payment route at the next price load.
            bazaarAvailable = AppUtils.isPackageInstalled("com.farsitel.bazaar", this)

            silver1Price = AppUtils.getOptInt(json, "silver1")
            gold1Price = AppUtils.getOptInt(json, "gold1")

            silver8Price = AppUtils.getOptInt(json, "silver8")
            gold8Price = AppUtils.getOptInt(json, "gold8")

            silver1DeskPrice = AppUtils.getOptInt(json, "silver1_desk")
            gold1DeskPrice = AppUtils.getOptInt(json, "gold1_desk")
            silver8DeskPrice = AppUtils.getOptInt(json, "silver8_desk")
            gold8DeskPrice = AppUtils.getOptInt(json, "gold8_desk")
            gold1WebPrice = AppUtils.getOptInt(json, "gold1_web")
            gold1IosPrice = AppUtils.getOptInt(json, "gold1_ios")

            vipPrice = AppUtils.getOptInt(json, "vip")
            haveTax = AppUtils.getOptInt(json, "haveTax") == 1

            // The advanced-product and extra-store prices are read under two key spellings.
            // Because the assignments run in order, the underscore keys read just below decide the
            // values that remain.
            advancedProductPriceValue = AppUtils.getOptInt(json, "advancedProduct")
            extraStorePriceValue = AppUtils.getOptInt(json, "extraStore")
            marketerPricing = AppUtils.getOptInt(json, "marketer")

            advancedProductPriceValue = AppUtils.getOptInt(json, "advanced_product")
            extraStorePriceValue = AppUtils.getOptInt(json, "extra_store")
            shippingControlPrice = AppUtils.getOptInt(json, "shipping_control")
            smsPanelPrice = AppUtils.getOptInt(json, "sms_panel")
            extraSmsCost = AppUtils.getOptInt(json, "extra_sms_cost")
            freeSmsCount = AppUtils.getOptInt(json, "free_sms_cont")
            onlineShopPrice = AppUtils.getOptInt(json, "online_shop")
            onlineCatalogPrice = AppUtils.getOptInt(json, "online_catalog")
            onlineStoreDescLink = AppUtils.getOptString(json, "online_store_desc_link")
            onlineCatalogDescLink = AppUtils.getOptString(json, "online_catalog_desc_link")

            // A discount offered by the server itself. It is applied the same way as a code the
            // user typed in the dialog.
            offCode = AppUtils.getOptString(json, "off_code")
            offCodePercent = AppUtils.getOptInt(json, "off_code_percent")
            val offCodeDesc = AppUtils.getOptString(json, "off_desc")

            // Caps the discount at 50 percent. For example, a server value of 70 becomes 50, and
            // both the label and the total then use 50.
            if (offCodePercent > 50) {
                offCodePercent = 50
            }

            // The server discount badge and its description appear only for a positive percentage.
            // Otherwise the badge layout is hidden.
            if (offCodePercent > 0) {
                txtOffFromServer.text = "%$offCodePercent"
                findViewById<TextView>(R.id.off_code_desc).text = offCodeDesc
                findViewById<View>(R.id.ltyOffCodeFromServer).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.ltyOffCodeFromServer).visibility = View.GONE
            }

            // The iOS option is hidden when it has no price. updatePrices repeats the same rule
            // for all ten tier checkboxes on every recalculation.
            if (gold1IosPrice == 0) {
                chkIosGold1.visibility = View.GONE
            }

            // With no SMS panel price, both the panel option and the extra-SMS picker row are
            // hidden.
            if (smsPanelPrice == 0) {
                chkSmsPanel.visibility = View.GONE
                lytExtraSms.visibility = View.GONE
            }

            // Users with neither kind of premium flag start with one-month Android gold selected.
            // Its listener unchecks the other Android tiers and recalculates the total.
            if (PremiumManager.isPremiumLocal == false && PremiumManager.isPremiumServer == false) {
                chkAndroidGold1.isChecked = true
            }

            // Each add-on label is HTML: a title, a line break, a small-font line with the compact
            // price and currency, then a note in parentheses. Html.fromHtml turns it into styled
            // text.
            chkOnlineShop.text = Html.fromHtml(
                Extensions.toCleanText(getString(R.string.titleOnlineShop)) + "<br>" +
                        AppUtils.wrapSmallFont(
                            getString(R.string.enabledOnlineShop) +
                                " (" + PriceFormatter.formatCompact(onlineShopPrice) + " " + currencyUnit + ")"
                        ) +
                        Extensions.toCompactText(" (" + getString(R.string.buy_desc) + ")")
            )

            chkOnlineCatalog.text = Html.fromHtml(
                Extensions.toCleanText(getString(R.string.titleOnlineCatalog)) + "<br>" +
                        AppUtils.wrapSmallFont(
                            getString(R.string.enabledOnlineCatalog) +
                                " (" + PriceFormatter.formatCompact(onlineCatalogPrice) + " " + currencyUnit + ")"
                        ) +
                        Extensions.toCompactText(" (" + getString(R.string.buy_desc) + ")")
            )

            chkAdvancedProduct.text = Html.fromHtml(
                Extensions.toCleanText(getString(R.string.titleAdvancedProduct)) +
                        "<br>" + AppUtils.wrapSmallFont(
                    getString(R.string.enabledAdvancedProduct) +
                            " (" + PriceFormatter.formatCompact(advancedProductPriceValue) + " " + currencyUnit + ")"
                ) +
                        Extensions.toCompactText(" (" + getString(R.string.renewalPrice) + ")")
            )

            chkMultiStore.text = Html.fromHtml(
                Extensions.toCleanText(getString(R.string.titleMultiStore)) +
                        "<br>" + AppUtils.wrapSmallFont(
                    getString(R.string.enabledMultiStore) +
                            " (" + PriceFormatter.formatCompact(extraStorePriceValue) + " " + currencyUnit + ")"
                ) +
                        Extensions.toCompactText(" (" + getString(R.string.renewalPrice) + ")")
            )

            // The SMS panel label adds a third line. It is built by replacing every ٪ character in
            // the sms_panel_word string with freeSmsCount.
            chkSmsPanel.text = Html.fromHtml(
                Extensions.toCleanText(getString(R.string.enable_sms_panel)) +
                        "<br>" + AppUtils.wrapSmallFont(getString(R.string.enabledSmsPanel) + " (${PriceFormatter.formatCompact(smsPanelPrice)} $currencyUnit)") +
                        Extensions.toCompactText(" (" + getString(R.string.renewalPrice) + ")") + "<br>" +
                        AppUtils.wrapSmallFont(
                            getString(R.string.sms_panel_word).replace(
                                "٪",
                                PriceFormatter.formatPlain(freeSmsCount),
                                ignoreCase = false
                            )
                        )
            )

            txtExtraSms.text = Html.fromHtml(
                Extensions.toCleanText("بسته شارژ پیامک") +
                        "<br>" + AppUtils.wrapSmallFont(
                    "هر پیامک " +
                            " (" + PriceFormatter.formatCompact(extraSmsCost) + " " + currencyUnit + ")"
                )
            )

            chkMarketer.text = Html.fromHtml(
                Extensions.toCleanText(getString(R.string.enableMultiMarketer)) +
                        "<br>" + AppUtils.wrapSmallFont(
                    getString(R.string.enabledMultiMarketer) +
                            " (" + PriceFormatter.formatCompact(marketerPricing) + " " + currencyUnit + ")"
                )
            )

            chkShippingControl.text = Html.fromHtml(
                Extensions.toCleanText(getString(R.string.titleShippingControl)) +
                        "<br>" + AppUtils.wrapSmallFont(
                    getString(R.string.enabledShippingControl) +
                            " (" + PriceFormatter.formatCompact(shippingControlPrice) + " " + currencyUnit + ")" +
                            Extensions.toCompactText(" (" + getString(R.string.renewalPrice) + ")")
                )
            )

            // The tax notice is only ever shown here, never hidden. Once it appears, it stays
            // visible after later reloads.
            if (haveTax) {
                findViewById<View>(R.id.ltyTax).visibility = View.VISIBLE
            }
            // Unlike the optional reads above, getString throws JSONException when a key is
            // missing. It then jumps to the catch block, skipping the card-to-card row and
            // updatePrices, while the prices already assigned stay in place.
            card2card = json.getString("card2card")
            goldMarketerOff = json.getString("gold_marketer_off")


            // The card-to-card row is decided only when Bazaar is not installed. Otherwise it
            // stays hidden from onCreate.
            if (bazaarAvailable.not()) {
                if (card2card != null && card2card!!.length >= 2) {
                    findViewById<View>(R.id.ltyCard2Card).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.ltyCard2Card).visibility = View.GONE
                }
            }

            // Recomputes the total with the new prices and the percentage read just above.
            updatePrices()

        } catch (ex: JSONException) {
            // On malformed JSON, shows a generic error and closes the loader. The total layout has
            // already been made visible.
            AppUtils.showMessage(this, R.string.unknownError)
            AppUtils.dismissSafely(progressDialog)
        }
    }

    /**
     * Shows the Volley error, closes the loader and stops the refresh spinner. Prices and labels
     * keep their previous values.
     */
    private fun onPricesError(volleyError: VolleyError?) {
        AppUtils.showVolleyError(this, volleyError)
        AppUtils.dismissSafely(progressDialog)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Relabels every tier with its current price, adds up the selected items, applies the discount
     * and the extra-SMS charge, then shows the total. It is called from every checkbox and picker
     * listener, from the price response, and before each payment, so the total sent to the server
     * matches what is shown.
     */
    fun updatePrices() {
        chkAndroidSilver1.setText(
            Html.fromHtml(
                getString(R.string.silverApp1m) + " (" + AppUtils.wrapSmallFont(
                    PriceFormatter.formatCompact(silver1Price)
                ) + ") " + currencyUnit
            )
        )

        chkAndroidSilver8.setText(
            Html.fromHtml(
                getString(R.string.silverApp8m) + " (" + AppUtils.wrapSmallFont(
                    PriceFormatter.formatCompact(silver8Price)
                ) + ") " + currencyUnit
            )
        )

        chkAndroidGold1.text = Html.fromHtml(
            getString(R.string.goldApp1m).replace("طلایی", AppUtils.wrapGoldFont("طلایی")) +
                    " (" + AppUtils.wrapSmallFont(PriceFormatter.formatCompact(gold1Price)) + ") " + currencyUnit
        )

        chkAndroidGold8.text = Html.fromHtml(
            getString(R.string.goldApp8m).replace("طلایی", AppUtils.wrapGoldFont("طلایی")) +
                    " (" + AppUtils.wrapSmallFont(
                PriceFormatter.formatCompact(
                    gold8Price
                )
            ) + ") " + currencyUnit
        )

        chkDesktopSilver1.text = Html.fromHtml(
            getString(R.string.silverDesk1m) + " (" + AppUtils.wrapSmallFont(
                PriceFormatter.formatCompact(
                    silver1DeskPrice
                )
            ) + ") " + currencyUnit
        )

        chkDesktopSilver8.text = Html.fromHtml(
            getString(R.string.silverDesk8m) + " (" + AppUtils.wrapSmallFont(
                PriceFormatter.formatCompact(
                    silver8DeskPrice
                )
            ) + ") " + currencyUnit
        )

        chkDesktopGold1.text = Html.fromHtml(
            getString(R.string.goldDesk1m).replace("طلایی", AppUtils.wrapGoldFont("طلایی")) +
                    " (" + AppUtils.wrapSmallFont(PriceFormatter.formatCompact(gold1DeskPrice)) + ") " + currencyUnit
        )

        chkDesktopGold8.text = Html.fromHtml(
            getString(R.string.goldDesk8m).replace("طلایی", AppUtils.wrapGoldFont("طلایی")) +
                    " (" + AppUtils.wrapSmallFont(
                PriceFormatter.formatCompact(
                    gold8DeskPrice
                )
            ) + ") " + currencyUnit
        )

        chkWebGold1.text = Html.fromHtml(
            getString(R.string.goldWeb1m).replace("طلایی", AppUtils.wrapGoldFont("طلایی")) +
                    " (" + AppUtils.wrapSmallFont(PriceFormatter.formatCompact(gold1WebPrice)) + ") " + currencyUnit
        )

        chkIosGold1.text = Html.fromHtml(
            getString(R.string.goldIos1m).replace("طلایی", AppUtils.wrapGoldFont("طلایی")) +
                    " (" + AppUtils.wrapSmallFont(PriceFormatter.formatCompact(gold1IosPrice)) + ") " + currencyUnit
        )

        // The sum is rebuilt from zero on each call, so nothing accumulates between calls.
        totalPriceAmount = 0

        // The Android tiers, the SMS panel, advanced product and shipping control count only when
        // enabled. onCreate disables the ones the account already owns, so they add nothing even
        // while checked. Desktop, web, iOS, online shop, catalog, marketer and multi-store count
        // when checked alone.
        if (chkAndroidSilver1.isEnabled && chkAndroidSilver1.isChecked) {
            totalPriceAmount += silver1Price
        }

        if (chkAndroidSilver8.isEnabled && chkAndroidSilver8.isChecked) {
            totalPriceAmount += silver8Price
        }

        if (chkAndroidGold1.isEnabled && chkAndroidGold1.isChecked) {
            totalPriceAmount += gold1Price
        }

        if (chkAndroidGold8.isEnabled && chkAndroidGold8.isChecked) {
            totalPriceAmount += gold8Price
        }

        if (chkDesktopSilver1.isChecked) {
            totalPriceAmount += silver1DeskPrice
        }

        if (chkDesktopSilver8.isChecked) {
            totalPriceAmount += silver8DeskPrice
        }

        if (chkDesktopGold1.isChecked) {
            totalPriceAmount += gold1DeskPrice
        }

        if (chkDesktopGold8.isChecked) {
            totalPriceAmount += gold8DeskPrice
        }

        if (chkWebGold1.isChecked) {
            totalPriceAmount += gold1WebPrice
        }

        if (chkIosGold1.isChecked) {
            totalPriceAmount += gold1IosPrice
        }

        if (chkOnlineShop.isChecked) {
            totalPriceAmount += onlineShopPrice
        }

        if (chkOnlineCatalog.isChecked) {
            totalPriceAmount += onlineCatalogPrice
        }

        if (chkSmsPanel.isEnabled && chkSmsPanel.isChecked) {
            totalPriceAmount += smsPanelPrice
        }

        if (chkAdvancedProduct.isEnabled && chkAdvancedProduct.isChecked) {
            totalPriceAmount += advancedProductPriceValue
        }

        if (chkShippingControl.isEnabled && chkShippingControl.isChecked) {
            totalPriceAmount += shippingControlPrice
        }

        // The count comes from the picker, which is limited to 1–100. For example, 3 marketers at
        // 50,000 add 150,000.
        if (chkMarketer.isChecked) {
            totalPriceAmount += marketerNumberPicker.getInt() * marketerPricing
        }

        if (chkMultiStore.isChecked) {
            totalPriceAmount += storeNumberPicker.getInt() * extraStorePriceValue
        }

        // Tiers with a zero price are hidden. The rule is reapplied on every call, so a tier
        // reappears once its price becomes non-zero.
        chkAndroidSilver1.visibility = if (silver1Price == 0) View.GONE else View.VISIBLE
        chkAndroidSilver8.visibility = if (silver8Price == 0) View.GONE else View.VISIBLE
        chkAndroidGold1.visibility = if (gold1Price == 0) View.GONE else View.VISIBLE
        chkAndroidGold8.visibility = if (gold8Price == 0) View.GONE else View.VISIBLE
        chkDesktopSilver1.visibility = if (silver1DeskPrice == 0) View.GONE else View.VISIBLE
        chkDesktopSilver8.visibility = if (silver8DeskPrice == 0) View.GONE else View.VISIBLE
        chkDesktopGold1.visibility = if (gold1DeskPrice == 0) View.GONE else View.VISIBLE
        chkDesktopGold8.visibility = if (gold8DeskPrice == 0) View.GONE else View.VISIBLE
        chkWebGold1.visibility = if (gold1WebPrice == 0) View.GONE else View.VISIBLE
        chkIosGold1.visibility = if (gold1IosPrice == 0) View.GONE else View.VISIBLE

        // actualPrice holds the pre-discount sum, and isOff holds the amount the discount saves.
        var actualPrice = 0
        var isOff = 0

        if (offCodePercent > 0) {
            actualPrice = totalPriceAmount

            // Integer arithmetic truncates the percentage. For example, a 237,450 total at 20
            // percent gives 237,450 − 47,490 = 189,960. The remainder 60 is dropped, leaving
            // 189,900 and a saving of 47,550. If the discounted price is 1,000 or less, the
            // undiscounted total is kept and no saving is shown.
            val priceAfterOff = actualPrice - (offCodePercent * actualPrice / 100)

            // the discounted total is rounded down to hundreds
            if (priceAfterOff > 1000) {
                val remainder = priceAfterOff % 100
                totalPriceAmount = priceAfterOff - remainder
                isOff = actualPrice - priceAfterOff + remainder
            }
        }


        // Extra SMS is added after the discount, so it is never discounted. It counts whenever the
        // panel is checked, including an owned, disabled panel. For example, 400 messages at 50
        // each add 20,000.
        if (chkSmsPanel.isChecked) {
            totalPriceAmount += extraSmsPicker.getInt() * extraSmsCost
        }
        val anim = AnimationUtils.loadAnimation(this, R.anim.zoom_forward_in)
        // Only a positive total is shown and made clickable. Otherwise a bold dash is shown and
        // the click listener is removed, so payment cannot start from it.
        if (totalPriceAmount > 0) {

            var str = getString(R.string.total) + "  " +
                    PriceFormatter.formatPlain(totalPriceAmount.toLong()) + "  " + currencyUnit

            // When a discount was applied, the line is rebuilt with the saving, in small font,
            // after the total.
            if (isOff > 0) {
                str = (getString(R.string.total) + " " + PriceFormatter.formatPlain(
                    totalPriceAmount.toLong()
                )
                        + " " + currencyUnit + AppUtils.wrapSmallFont(
                    "  (" + PriceFormatter.format2(isOff.toLong()) + " " + currencyUnit + " "
                            + getString(R.string.savedMoney) + ")"
                ))
            }

            txtTotalPrice!!.text = Html.fromHtml(str)
            txtTotalPrice!!.setOnClickListener(payClickListener)
        } else {
            txtTotalPrice!!.text = Html.fromHtml(AppUtils.wrapBold("-"))
            txtTotalPrice!!.setOnClickListener(null)
        }

        txtTotalPrice!!.startAnimation(anim)
    }

    /**
     * The order in onCreate matters. Every checkbox and picker that updatePrices reads must be
     * assigned before any listener can fire, and loadPrices is called only after the listeners
     * exist, so its response recalculates with the full wiring in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_new)

        setHeaderTitle(getString(R.string.enableMobileApp))

        // Without a network connection, or for a visitor who is not a logged-in owner, the
        // activity closes before any view is wired.
        if (AppUtils.isNetworkConnected().not()) {
            AppUtils.showMessage(this, R.string.noInternetIsAvailable)
            finish()
            return
        }

        // Users who are not logged in and marketer accounts are both refused access.
        if (!AccountManager.isLoggedIn() || AccountManager.isMarketer()) {
            AppUtils.showToast(this, getString(R.string.accessDenied))
            finish()
            return
        }

        findViewById<View>(R.id.fabFarsiTelegram).setOnClickListener(this)

        findViewById<View>(R.id.btnActivationCode).setOnClickListener {
            onShowOffCodeClicked()
        }

        findViewById<View>(R.id.ltyCard2Card).setOnClickListener {
            onCard2CardClicked()
        }

        findViewById<View>(R.id.btnOffCode).setOnClickListener {
            onOffCodeClicked()
        }

        findViewById<View>(R.id.ltySubscriptionDifference).setOnClickListener {
            showSubscriptionDifferenceAction()
        }

        // The card-to-card row starts hidden. Only the price response can reveal it.
        findViewById<View>(R.id.ltyCard2Card).visibility = View.GONE

        findViewById<View>(R.id.btnOnlineStoreDesc).setOnClickListener {
            openOnlineStoreDesc()
        }

        findViewById<View>(R.id.btnOnlineCatalogDesc).setOnClickListener {
            openOnlineCatalogDesc()
        }

        addPriceRows()

        findViewById<View>(R.id.btnSubscriptionInfo).setOnClickListener {
            openSubscriptionInfo()
        }

        storeNumberPicker = findViewById(R.id.numberPickerExtraStore)
        extraSmsPicker = findViewById(R.id.numberPickerExtraSms)
        marketerNumberPicker = findViewById(R.id.numberPickerMarketer)
        txtTotalPrice = findViewById(R.id.totalPriceOfBuy)
        lytExtraSms = findViewById(R.id.lytExtraSms)
        txtExtraSms = findViewById(R.id.txtExtraSms)
        txtOffFromServer = findViewById(R.id.txtOffFromServer)
        // Both pickers start at 1 and allow 1 to 100. Their counts multiply the per-unit prices in
        // updatePrices.
        storeNumberPicker.setNumber(1.0)
        storeNumberPicker.setRange(1.0, 100.0)

        marketerNumberPicker.setNumber(1.0)
        marketerNumberPicker.setRange(1.0, 100.0)

        chkDesktopSilver1 = findViewById(R.id.chk_desktop1_bronze)
        chkDesktopSilver8 = findViewById(R.id.chk_desktop8_bronze)
        chkDesktopGold1 = findViewById(R.id.chk_desktop1_gold)
        chkDesktopGold8 = findViewById(R.id.chk_desktop8_gold)

        chkAndroidSilver1 = findViewById(R.id.chk_android1_bronze)
        chkAndroidSilver8 = findViewById(R.id.chk_android8_bronze)
        chkAndroidGold1 = findViewById(R.id.chk_android1_gold)
        chkAndroidGold8 = findViewById(R.id.chk_android8_gold)

        chkWebGold1 = findViewById(R.id.chk_gold_web)
        chkIosGold1 = findViewById(R.id.chk_gold_ios)

        // The extra-SMS picker moves in steps of 200 within 0 to 10,000 and starts at zero. Each
        // step recalculates the total.
        extraSmsPicker.setStep1(200.0)
        extraSmsPicker.setValue(PriceFormatter.format2(0))
        extraSmsPicker.setExtra("پیامک")
        extraSmsPicker.setRange(0.0, 10000.0)
        extraSmsPicker.setUpWork1 {
            updatePrices()
        }

        extraSmsPicker.setDownWork1 {
            updatePrices()
        }


        // Tiers the account already owns are checked and disabled before their listeners are
        // attached. That triggers neither the exclusivity rule nor a recalculation, and being
        // disabled keeps them out of the total and the purchase request.
        if (PremiumManager.isPremiumLocalUnlimited || PremiumManager.isPremiumServer) {
            chkAndroidSilver1.isChecked = true
            chkAndroidSilver8.isChecked = true
            chkAndroidSilver1.isEnabled = false
            chkAndroidSilver8.isEnabled = false
        }


        // Catalog accounts have all four Android tiers checked and disabled. None of them then
        // counts toward the total or the SKU.
        if (PremiumManager.isCatalog) {
            chkAndroidGold1.isChecked = true
            chkAndroidGold8.isChecked = true
            chkAndroidGold1.isEnabled = false
            chkAndroidGold8.isEnabled = false

            chkAndroidSilver1.isChecked = true
            chkAndroidSilver8.isChecked = true
            chkAndroidSilver1.isEnabled = false
            chkAndroidSilver8.isEnabled = false
        }


        // Checking one tier unchecks its three siblings. Each uncheck fires that sibling's
        // listener with isChecked false, which recalculates without cascading further, so one
        // click can run updatePrices up to four times. Unchecking a tier leaves the group empty.
        chkAndroidSilver1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkAndroidSilver8.isChecked = false
                chkAndroidGold1.isChecked = false
                chkAndroidGold8.isChecked = false
            }

            updatePrices()
        }

        chkAndroidSilver8.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkAndroidSilver1.isChecked = false
                chkAndroidGold1.isChecked = false
                chkAndroidGold8.isChecked = false
            }

            updatePrices()
        }

        chkAndroidGold1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkAndroidSilver1.isChecked = false
                chkAndroidSilver8.isChecked = false
                chkAndroidGold8.isChecked = false
            }

            updatePrices()
        }

        chkAndroidGold8.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkAndroidSilver1.isChecked = false
                chkAndroidSilver8.isChecked = false
                chkAndroidGold1.isChecked = false
            }

            updatePrices()
        }

        // The desktop tiers follow the same exclusive pattern within their own group.
        chkDesktopSilver1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkDesktopSilver8.isChecked = false
                chkDesktopGold1.isChecked = false
                chkDesktopGold8.isChecked = false
            }

            updatePrices()
        }

        chkDesktopSilver8.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkDesktopSilver1.isChecked = false
                chkDesktopGold1.isChecked = false
                chkDesktopGold8.isChecked = false
            }

            updatePrices()
        }


        chkDesktopGold1.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkDesktopSilver1.isChecked = false
                chkDesktopSilver8.isChecked = false
                chkDesktopGold8.isChecked = false
            }

            updatePrices()
        }

        chkDesktopGold8.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                chkDesktopSilver1.isChecked = false
                chkDesktopSilver8.isChecked = false
                chkDesktopGold1.isChecked = false
            }

            updatePrices()
        }

        // The web and iOS options only recalculate when toggled. Nothing unchecks them.
        chkWebGold1.setOnCheckedChangeListener { _, _ ->
            updatePrices()
        }

        chkIosGold1.setOnCheckedChangeListener { _, _ ->
            updatePrices()
        }

        // The add-on checkboxes are assigned here, after the tier listeners. No tier listener can
        // fire before onCreate returns, so updatePrices never runs with these unassigned.
        chkOnlineShop = findViewById(R.id.chkOnlineShop)
        chkOnlineShop.setOnCheckedChangeListener { _, _ -> updatePrices() }

        chkOnlineCatalog = findViewById(R.id.chkOnlineCatalog)
        chkOnlineCatalog.setOnCheckedChangeListener { _, _ -> updatePrices() }

        chkAdvancedProduct = findViewById(R.id.chkAdvancedProduct)
        chkAdvancedProduct.setOnCheckedChangeListener { _, _ -> updatePrices() }

        // The marketer count picker is visible only while its checkbox is checked.
        chkMarketer = findViewById(R.id.chkMarketer)
        chkMarketer.setOnCheckedChangeListener { _, isChecked ->
            marketerNumberPicker.visibility = if (isChecked) View.VISIBLE else View.GONE
            updatePrices()
        }

        chkShippingControl = findViewById(R.id.chkShipping)
        chkMultiStore = findViewById(R.id.chkMultiStore)
        chkSmsPanel = findViewById(R.id.chkSmsPanel)

        // Owned shipping control is checked and disabled without a listener. Otherwise toggling it
        // recalculates.
        if (PremiumManager.isShippingControl) {
            chkShippingControl.isChecked = true
            chkShippingControl.isEnabled = false
        } else {
            chkShippingControl.setOnCheckedChangeListener { _, _ -> updatePrices() }
        }

        // chkAdvancedProduct got its listener above, so checking it here fires updatePrices
        // immediately, while all prices are still zero. This only works because every checkbox and
        // picker that updatePrices reads has already been assigned.
        if (PremiumManager.isAdvancedProduct) {
            chkAdvancedProduct.isChecked = true
            chkAdvancedProduct.isEnabled = false
        }

        // The SMS panel listener is attached only below, so checking it here fires nothing. The
        // extra-SMS row is therefore shown by hand.
        if (PremiumManager.isSmsPanel()) {
            chkSmsPanel.isChecked = true
            chkSmsPanel.isEnabled = false
            lytExtraSms.visibility = View.VISIBLE
        }

        chkMultiStore.setOnCheckedChangeListener { _, isChecked ->
            storeNumberPicker.visibility = if (isChecked) View.VISIBLE else View.GONE
            updatePrices()
        }
        chkSmsPanel.setOnCheckedChangeListener { _, isChecked ->
            lytExtraSms.visibility = if (isChecked) View.VISIBLE else View.GONE
            updatePrices()
        }

        storeNumberPicker.setUpWork1 {
            updatePrices()
        }

        storeNumberPicker.setDownWork1 {
            updatePrices()
        }

        marketerNumberPicker.setUpWork1 {
            updatePrices()
        }

        marketerNumberPicker.setDownWork1 {
            updatePrices()
        }

        initialized = true

        // The price request is sent now, and its response is handled after onCreate has finished.
        // It then fills the prices and recalculates.
        loadPrices()

        // Prefilled with the store name and tagged "en".
        txtOffCode = findViewById<MyEditText>(R.id.txtOffCode)
        txtOffCode?.setHintDesc(getString(R.string.shopCode))
        txtOffCode?.setText(AccountManager.getStoreName())
        txtOffCode?.tag = "en"

        txtPhone = findViewById<MyEditText>(R.id.txtphone)
        txtPhone?.setHintDesc(getString(R.string.phoneNo))
        txtPhone?.setInputType1(InputType.TYPE_CLASS_PHONE)
        txtPhone?.tag = "en"

        usernameValue = AccountManager.getUserName()

        findViewById<View>(R.id.imgAdd2).setOnClickListener(this)
        // Created after loadPrices is queued. It is in place before the asynchronous response lets
        // updatePrices attach it to the total.
        payClickListener = View.OnClickListener { startPayment() }

        // Pull-to-refresh reloads prices, which also clears the current discount percentage.
        swipeRefreshLayout.setOnRefreshListener { loadPrices() }

        // The floating button appears only when the country code is "af".
        if (AppUtils.getCountryCode(this) == "af") {
            findViewById<View?>(R.id.fabFarsiTelegram).visibility = View.VISIBLE
        } else {
            findViewById<View?>(R.id.fabFarsiTelegram).visibility = View.GONE
        }
    }

    /**
     * The same listener serves the rules link and the floating button. Any other view id is
     * ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.imgAdd2) {
            AppUtils.openUrl(this, getString(R.string.subscription_rules_link))
        } else if (v.id == R.id.fabFarsiTelegram) {
            AppUtils.openTelegramForCountry(this, "afganestan")
        }
    }

    /**
     * Sends the typed discount code through NewMoarefCheckRequest, which is built from the edit
     * field. The request uses a 35-second timeout and one retry, and handleOffCodeResponse
     * receives the reply.
     */
    private fun submitOffCode(
        offCodeEditText: MyEditText,
        rootView: View,
        dialog: Dialog,
        v: View,
    ) {
        progressDialog = AppUtils.createLoadingDialog(self)

        val listener =
            Response.Listener<String> { response -> handleOffCodeResponse(offCodeEditText, rootView, dialog, response) }

        val errorListener = Response.ErrorListener { e -> onOffCodeError(e) }

        val jsonPostRequest = NewMoarefCheckRequest(
            offCodeEditText,
            listener,
            errorListener
        )
        jsonPostRequest.setRetryPolicy(
            DefaultRetryPolicy(
                35000,
                1,
                1.0f
            )
        )
        SupermarketApp.addToRequestQueue(jsonPostRequest, "")
    }

    /**
     * Reached only after the purchase token has been consumed. Sends the token and product id to
     * the server.
     */
    private fun verifyPurchaseAfterConsume(purchaseEntity: PurchaseEntity) {
        sendPurchaseToServer(purchaseEntity.purchaseToken, purchaseEntity.productId)
    }

    /**
     * Acts on the server's result for a typed discount code. Only "code_exist" applies the
     * discount, recalculates, marks the field green and closes the dialog. The other results reset
     * the percentage and leave the dialog open so the user can try again.
     */
    private fun handleOffCodeResponse(
        offCodeEditText: MyEditText,
        rootView: View,
        dialog: Dialog,
        response: String
    ) {
        val json = AppUtils.parseJsonObjectSafe(response)
        val result = AppUtils.getOptString(json, "result")

        when (result) {
            "code_exist" -> {
                // Once a code is accepted, the discount button is hidden. loadPrices shows it
                // again on the next refresh.
                findViewById<View>(R.id.btnOffCode).visibility = View.GONE

                offCode = offCodeEditText.string
                // The same 50 percent cap as the server discount. A reported 80 becomes 50 before
                // recalculating.
                offCodePercent = AppUtils.getOptInt(json, "percent")

                if (offCodePercent > 50) {
                    offCodePercent = 50
                }

                updatePrices()

                // Removing the action label's click listener stops the accepted code from being
                // resubmitted through it.
                txtOffAction?.setOnClickListener(null)
                offCodeEditText.editText
                    .setTextColor(getColorOf(R.color.myGreenColor))

                txtOffAction?.setTextColor(
                    ContextCompat.getColor(
                        self,
                        R.color.myGreenColor
                    )
                )
                txtOffCodeHint?.setTextColor(
                    ContextCompat.getColor(
                        self,
                        R.color.myGreenColor
                    )
                )
                txtOffCodeHint?.text = getString(R.string.validOffCode)
                txtOffAction?.setText(R.string.yourOffCodeWasSubmited)
                rootView.findViewById<View>(R.id.offCodeOk).visibility = View.VISIBLE
                AppUtils.showMessage(this, R.string.congradulation)
                dialog.dismiss()
            }

            "code_not_exist" -> {
                AppUtils.showToast(this, getString(R.string.invalidOffCode))
                // A rejected code clears both the percentage and the typed text.
                offCodePercent = 0
                offCodeEditText.setText("")
            }

            "error" -> {
                AppUtils.showToast(this, getString(R.string.errorHappened))
                offCodePercent = 0
            }

            "your_code" -> {
                AppUtils.showToast(this, getString(R.string.BecareFullOFfCodeProblem))
                offCodePercent = 0
                offCodeEditText.setText("")
            }


        }
        // Runs after every branch, including an unrecognised result, so the loader is always
        // closed.
        swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(progressDialog)
    }

    /**
     * On network failure, shows the Volley error. The percentage and the dialog are left
     * unchanged.
     */
    private fun onOffCodeError(e: VolleyError?) {
        AppUtils.showVolleyError(this, e)
        AppUtils.dismissSafely(progressDialog)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Called once the store's purchase screen has opened. Closes the local loader.
     */
    private fun logPurchaseFlowBegan() {
        Log.i("wsedfvwe32er23r", "purchaseFlowBegan")
        AppUtils.dismissSafely(progressDialog)
    }

    /**
     * The flow could not start. Closes the loader and logs the cause.
     */
    private fun onPurchaseError(throwable: Throwable) {
        AppUtils.dismissSafely(progressDialog)
        Log.i("wsedfvwe32er23r", "e2 " + throwable.message)
    }

    /**
     * Interprets the server's verification of a store purchase. Only "payment_ok" consumes the
     * token and shows the success dialog, whose action opens the account screen. Invalid or reused
     * tokens get their own error dialogs, and anything else gets a toast.
     */
    private fun handlePaymentResult(token: String, response: String) {
        try {
            val jsonResponse = JSONObject(response)
            val resultCode = AppUtils.getOptString(jsonResponse, "result")
            val message = AppUtils.getOptString(jsonResponse, "message")
            AppUtils.dismissSafely(progressDialog)
            when (resultCode) {
                "payment_ok" -> {
                    val successMessage = getString(R.string.text_referralCode) + " : " + token
                    // The token is consumed a second time here. The callback registered through
                    // setupConsume does nothing on either outcome.
                    bazzarPayment.consumeProduct(token) {
                        setupConsume(this)
                    }

                    AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.transactionSucceded),
                        successMessage,
                        "",
                        "",
                        null,
                        null
                    ) {
                        openAccountScreen()
                    }
                }

                "payment_token_invalid" -> {
                    AppDialogs.showTwoButtonDialog(
                        this, getString(R.string.error),
                        getString(R.string.token_payment_invalid)
                    )
                }

                "used_before" -> {
                    AppDialogs.showTwoButtonDialog(
                        this, getString(R.string.error),
                        getString(R.string.token_usedBefore)
                    )
                }

                else -> {
                    AppUtils.showToast(this, getString(R.string.unknownError))
                }
            }

            // A server message longer than two characters is shown in an extra error dialog after
            // whichever branch ran, so a successful result with a message shows two dialogs.
            if (message.length > 2) {
                AppDialogs.showTwoButtonDialog(this, getString(R.string.error), message)
            }
        } catch (ex: JSONException) {
            AppUtils.showToast(this, getString(R.string.unknownError))
            AppUtils.dismissSafely(progressDialog)
        }
    }

    /**
     * Finishing this activity means Back does not return to the purchase form.
     */
    private fun openAccountScreen() {
        startActivity(Intent(this, ActivityViewAccount::class.java))
        finish()
    }

    private fun logPurchaseCancelled() {
        Log.i("wsedfvwe32er23r", "cansel ")
    }

    private fun setupConsume(consumeCallback: ConsumeCallback) {
        consumeCallback.consumeSucceed {
        }
        consumeCallback.consumeFailed {
        }
    }

    private fun logPurchaseError(throwable: Throwable) {
        Log.i("wsedfvwe32er23r", "e3 " + throwable.message)
    }

    /**
     * Shows a dialog for each activation-code result. Only "code_use_for_you" closes the input
     * dialog, and the error results keep it open for correction. An unrecognised result shows
     * nothing, but the loader and spinner are still cleared.
     */
    private fun handleCodeActivationResponse(dialog: Dialog?, response: String) {
        val json = AppUtils.parseJsonObject(response)
        val result = Extensions.getJsonString(json, "result")

        when (result) {
            "code_not_exist" -> AppDialogs.showTwoButtonDialog(
                this,
                getString(R.string.errorHappened),
                getString(R.string.codeIsNotValid)
            )

            "code_used" -> AppDialogs.showTwoButtonDialog(
                this,
                getString(R.string.errorHappened),
                getString(R.string.activationCodeUsedBefor)
            )
            "user_not_found" -> AppDialogs.showTwoButtonDialog(
                this,
                getString(R.string.errorHappened),
                getString(R.string.cantGetCurrentUser)
            )
            "code_use_for_you" -> {
                // The message code selects which granted-period text to show. A code not listed
                // here shows no dialog, yet the input dialog is still closed.
                when (Extensions.getJsonString(json, "message")) {
                    "1" -> AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.donationCode),
                        getString(R.string.extraActivationCodeUsedForYou1m)
                    )
                    "2" -> AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.donationCode),
                        getString(R.string.extraActivationCodeUsedForYou8m)
                    )
                    "3" -> AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.donationCode),
                        getString(R.string.extraActivationCodeUsedForYouWeb1m)
                    )
                    "4" -> AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.donationCode),
                        getString(R.string.extraActivationCodeUsedForYou6m)
                    )
                    "5" -> AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.donationCode),
                        getString(R.string.extraActivationCodeUsedForYouType5)
                    )
                    "6" -> AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.donationCode),
                        getString(R.string.extraActivationCodeUsedForYou9m)
                    )
                    "77" -> AppDialogs.showTwoButtonDialog(
                        this,
                        getString(R.string.donationCode),
                        getString(R.string.extra_activation_used_for_you_ios_1m)
                    )
                }
                AppUtils.dismissSafely(dialog)
            }

            "error" -> AppDialogs.showTwoButtonDialog(
                this,
                getString(R.string.errorHappened),
                getString(R.string.errorHappened)
            )

        }

        swipeRefreshLayout.isRefreshing = false
        AppUtils.dismissSafely(progressDialog)
    }

    private fun onCodeActivationError(e: VolleyError?) {
        AppUtils.showVolleyError(this, e)
        AppUtils.dismissSafely(progressDialog)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Starts the in-app purchase for the selected Android tier. It recalculates first and refuses
     * totals under 100, which covers a selection with nothing payable.
     */
    fun startBazaarPurchase() {
        if (AppUtils.isNetworkConnected().not()) {
            AppUtils.showToast(this, getString(R.string.noInternetIsAvailable))
            return
        }

        updatePrices()
        if (totalPriceAmount < 100) {
            AppDialogs.showTwoButtonDialog(
                self, getString(R.string.error),
                getString(R.string.choose_one_option_plz)
            )
            return
        }

        progressDialog = AppUtils.createLoadingDialog(this)
        // The later checks override the earlier ones, in the order Silver1, Silver8, Gold1, Gold8.
        // For example, if Silver1 and Gold8 are both checked, "Gold8" is used. With none checked,
        // the product id is an empty string.
        val SKU = if (chkAndroidSilver1.isChecked) "Silver1" else ""
        SKU.let {
            if (chkAndroidSilver8.isChecked) "Silver8" else it
        }.let {

            if (chkAndroidGold1.isChecked) "Gold1" else it
        }.let {

            if (chkAndroidGold8.isChecked) "Gold8" else it
        }.let {
            // The Poolakey request carries the product id and a payload of the user name, an arrow
            // and that product id.
            val sr1 = PaymentRequest(it, AccountManager.getUserName() + " -> " + it)
            Log.i("wsedfvwe32er23r", "start bazar payment")
            bazzarPayment.purchaseProduct(activityResultRegistry, sr1) { setupPurchaseCallbacks(this) }
        }
    }

    /**
     * Only a successful purchase continues, to consumption and verification. Flow start, start
     * failure, cancel and purchase failure are logged, and two of them also close the loader.
     */
    private fun setupPurchaseCallbacks(purchaseCallback: PurchaseCallback) {
        purchaseCallback.purchaseSucceed { startBazaarPayment(it) }
        purchaseCallback.purchaseFlowBegan { logPurchaseFlowBegan() }
        purchaseCallback.failedToBeginFlow { onPurchaseError(it) }
        purchaseCallback.purchaseCanceled { logPurchaseCancelled() }
        purchaseCallback.purchaseFailed { logPurchaseError(it) }
    }

    /**
     * Consumes the purchase token straight after a successful purchase. onConsumeProduct then
     * verifies it with the server.
     */
    private fun startBazaarPayment(purchaseEntity: PurchaseEntity) {

        Log.i("wsedfvwe32er23r", "start bazar payment 2")
        bazzarPayment.consumeProduct(purchaseEntity.purchaseToken) {
            onConsumeProduct(purchaseEntity, this)
        }
    }

    /**
     * Builds the discount-code popup from the shared popup layout. The OK button runs
     * submitOffCode with the typed code.
     */
    fun showOffCodeDialog() {
        if (AppUtils.isNetworkConnected().not()) {
            AppUtils.showToast(this, getString(R.string.noInternetIsAvailable))
            return
        }

        val root = layoutInflater.inflate(R.layout.add_node_layout_popup, null)
        val dialog = AppDialogs.createStyledDialog(this, root)

        // The dialog is shown only while the activity is not finishing. The views are still
        // configured either way.
        if (!isFinishing) {
            dialog.show()
        }

        val rootView = root.findViewById<LinearLayout>(R.id.rootLayout)

        root.findViewById<TextView>(R.id.imgAdd1).setText(R.string.discountCode)
        root.findViewById<TextView>(R.id.txt1).setText(R.string.offCodeDesc)
        val btn = root.findViewById<TextView>(R.id.btnOk)
        val offCodeEditText = MyEditText(
            this, rootView, null, getString(R.string.requierdField),
            false, 0, 0, 15
        )

        offCodeEditText.editText.tag = "en"
        // Keeps the field's hint and action labels so handleOffCodeResponse can recolour them
        // after a code is accepted.
        txtOffCodeHint = offCodeEditText.findViewById<TextView?>(R.id.txt1)
        txtOffAction = offCodeEditText.findViewById<TextView?>(R.id.txtPaynow)

        root.findViewById<View>(R.id.apkEditLty).visibility = View.GONE
        btn.text = getText(R.string.submitOrCheck)

        btn.setOnClickListener {
            submitOffCode(offCodeEditText, root, dialog, it)
        }

        AppUtils.applyFontToViews(root as ViewGroup)
    }

    /**
     * Asks the server to verify a store purchase token. The amount is read through getTotalPrice
     * when Volley builds the body, so it reflects the total at send time. The timeout is 45
     * seconds with one retry, and handlePaymentResult receives the reply.
     */
    fun sendPurchaseToServer(purchaseToken: String, productId: String) {
        val listener =
            Response.Listener<String> { response ->
                handlePaymentResult(purchaseToken, response)
            }

        val errorListener = Response.ErrorListener { e ->
            onBazaarVerifyError(e)
        }

        val jsonPostRequest = object : JsonPostRequest(
            Request.Method.POST,
            "https://www.store-panel.example/app/supermarket/buy/actions.php",
            listener,
            errorListener
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["charset"] = "utf-8"
                params["action"] = "checkBazzarPayment"
                params["username"] = getUsername()!!
                params["shop_code"] = AccountManager.getShopCode()
                params["amount"] = "" + getTotalPrice()
                params["purchaseToken"] = "" + purchaseToken
                params["productId"] = "" + productId
                params["app_version"] = "" + SupermarketApp.appVersion()
                return params
            }
        }
        jsonPostRequest.setRetryPolicy(
            DefaultRetryPolicy(
                45000,
                1,
                1.0f
            )
        )
        SupermarketApp.addToRequestQueue(jsonPostRequest, "")
    }

    private fun onBazaarVerifyError(e: VolleyError?) {
        AppUtils.showVolleyError(this, e)
        AppUtils.dismissSafely(progressDialog)
    }

    /**
     * Accessors used from inside the anonymous request objects.
     */
    fun getTotalPrice() = totalPriceAmount
    fun getUsername(): String? = usernameValue
    private fun onShowOffCodeClicked() = showActivationCodeDialog()
    private fun onCard2CardClicked() = showCard2CardDialog()
    private fun onOffCodeClicked() = showOffCodeDialog()
    fun getInventCode() = offCode
    private fun openOnlineStoreDesc() = AppUtils.openUrl(this, onlineStoreDescLink)
    private fun openOnlineCatalogDesc() = AppUtils.openUrl(this, onlineCatalogDescLink)
    private fun openSubscriptionInfo() =
        startActivity(Intent(self, ActivityShowSubscriptionDifference::class.java))

    /**
     * Builds the activation-code popup from the same layout as the discount dialog. The OK button
     * validates the code and then sends it.
     */
    fun showActivationCodeDialog() {
        val factory = layoutInflater
        val dialogView: View = factory.inflate(R.layout.add_node_layout_popup, null)
        val deleteDialog: Dialog = AppDialogs.createStyledDialog(this, dialogView)
        if (!isFinishing) {
            deleteDialog.show()
        }

        val rootView = dialogView.findViewById<LinearLayout>(R.id.rootLayout)
        dialogView.findViewById<View>(R.id.apkEditLty).visibility = View.GONE
        dialogView.findViewById<TextView>(R.id.imgAdd1).setText(R.string.buyWithAcCode)
        dialogView.findViewById<TextView>(R.id.txt1).setText(R.string.activataionCodeDesc1)
        dialogView.findViewById<TextView>(R.id.btnOk).setText(R.string.submitOrCheck)

        val editText = MyEditText(
            this, rootView, null, getString(R.string.requierdField),
            false, 0, 0, 15
        )

        editText.setHintDesc(getString(R.string.enterActivationCode))
        // The 15-character limit matches the exact length that validateAndActivate requires.
        editText.setMaxLenght(15)
        editText.editText.tag = "en"

        val okButton = dialogView.findViewById<TextView>(R.id.btnOk)

        okButton.setOnClickListener { validateAndActivate(editText, deleteDialog) }

        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Rejects an empty code and any code that is not exactly 15 characters, each with its own
     * toast. For example, a 14-character code gets the invalid-code toast and nothing is sent.
     */
    private fun validateAndActivate(editText: MyEditText, codeDialog: Dialog) {
        val code = editText.string

        if (code.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.activationCodeIsNotValid))
            return
        }


        if (code.length != 15) {
            AppUtils.showToast(this, getString(R.string.codeNotValid))

            return
        }

        activateCode(codeDialog, code)
    }

    /**
     * Sends the code through NewCodeActivationRequest with a 10-second timeout and one retry. The
     * reply goes to handleCodeActivationResponse, along with the dialog so it can be closed on
     * success.
     */
    fun activateCode(dialog: Dialog?, code: String) {
        if (AppUtils.isNetworkConnected().not()) {
            AppUtils.showMessage(this, R.string.noInternetIsAvailable)
            return
        }
        progressDialog = AppUtils.createLoadingDialog(this)

        val listener = Response.Listener<String> { response ->
            handleCodeActivationResponse(
                dialog,
                response
            )
        }

        val errorListener = Response.ErrorListener { e -> onCodeActivationError(e) }


        val marketerCheckRequest = NewCodeActivationRequest(code, listener, errorListener)

        marketerCheckRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                1,
                1.0f
            )
        )

        SupermarketApp.addToRequestQueue(marketerCheckRequest, "")
    }

    /**
     * Places an order for the whole selection. When Bazaar is installed, it hands off to
     * startBazaarPurchase, which does its own network check. Otherwise it recalculates and posts
     * the total, the discount code, the stored contact profile and a JSON SKU of the chosen items,
     * then opens the returned payment link.
     */
    fun startPayment() {
        if (bazaarAvailable) {
            startBazaarPurchase()
            return
        }
        if (AppUtils.isNetworkConnected().not()) {
            AppUtils.showToast(this, getString(R.string.noInternetIsAvailable))
            return
        }

        updatePrices()
        progressDialog = AppUtils.createLoadingDialog(this)

        val listener =
            Response.Listener<String> { response -> handlePaymentUrlResponse(response) }

        val errorListener =
            Response.ErrorListener { e -> onPaymentStartError(e) }

        val jsonPostRequest = object : JsonPostRequest(
            Request.Method.POST,
            "https://www.store-panel.example/app/supermarket/buy/actions.php",
            listener,
            errorListener
        ) {
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.buildRequestParams()

                params["action"] = "startPayment"
                params["username"] = getUsername()!!
                params["shop_code"] = AccountManager.getShopCode()
                params["amount"] = "" + getTotalPrice()
                params["invent_code"] = "" + getInventCode()

                // Contact details come from shared preferences, with empty strings for keys that
                // were never stored.
                params["name"] = "" + SupermarketApp.prefs
                    .getString("en_name", "")
                params["last_name"] = "" + SupermarketApp.prefs
                    .getString("en_last_name", "")
                params["email"] = "" + SupermarketApp.prefs
                    .getString("en_email", "")
                params["phone"] = "" + SupermarketApp.prefs
                    .getString("en_phone", "")
                params["address"] = "" + SupermarketApp.prefs
                    .getString("en_address", "")
                params["postal_code"] = "" + SupermarketApp.prefs
                    .getString("en_poastal_code", "")
                params["country"] = "" + SupermarketApp.prefs
                    .getString("en_contry", "")
                params["city"] = "" + SupermarketApp.prefs
                    .getString("en_city", "")
                params["country_code"] = "" + AppUtils.getCountryCode(this@ActivityActivationNew)

                // Collects the selected items into one JSON object, sent as a string under "SKU".
                // For example, 3 marketers plus enabled eight-month gold give
                // {"marketer_count":"3","subscription":"gold","subscription_duration":"8"}.
                val productsSKU = JSONObject()

                if (chkMarketer.isChecked) {
                    productsSKU.put("marketer_count", "" + marketerNumberPicker.getInt())
                }

                if (chkMultiStore.isChecked) {
                    productsSKU.put("store_count", storeNumberPicker.getInt())
                }

                if (chkAdvancedProduct.isEnabled && chkAdvancedProduct.isChecked) {
                    productsSKU.put("advanced_product", "1")
                }

                if (chkShippingControl.isEnabled && chkShippingControl.isChecked) {
                    productsSKU.put("shipping_control", "1")
                }

                if (chkSmsPanel.isEnabled && chkSmsPanel.isChecked) {
                    productsSKU.put("sms_panel", "1")
                }

                // Extra SMS is sent whenever the panel is checked and the count is above zero,
                // even when the panel is owned and disabled.
                if (chkSmsPanel.isChecked && extraSmsPicker.getInt() > 0) {
                    productsSKU.put("extra_sms", extraSmsPicker.getInt())
                }

                if (chkOnlineShop.isChecked) {
                    productsSKU.put("online_shop", "1")
                }

                if (chkOnlineCatalog.isChecked) {
                    productsSKU.put("online_catalog", if (chkOnlineCatalog.isChecked) "1" else "0")
                }


                // --- Subscription Packages ---
                if (chkAndroidGold1.isEnabled && chkAndroidGold1.isChecked) {
                    productsSKU.put("subscription", "gold")
                    productsSKU.put("subscription_duration", "1")
                } else if (chkAndroidGold8.isEnabled && chkAndroidGold8.isChecked) {
                    productsSKU.put("subscription", "gold")
                    productsSKU.put("subscription_duration", "8")
                } else if (chkAndroidSilver1.isEnabled && chkAndroidSilver1.isChecked) {
                    productsSKU.put("subscription", "silver")
                    productsSKU.put("subscription_duration", "1")
                } else if (chkAndroidSilver8.isEnabled && chkAndroidSilver8.isChecked) {
                    productsSKU.put("subscription", "silver")
                    productsSKU.put("subscription_duration", "8")
                }


                // The desktop tiers are picked by checked state alone, in the same gold-first
                // order.
                if (chkDesktopGold1.isChecked) {
                    productsSKU.put("subscription_desk", "gold")
                    productsSKU.put("subscription_duration_desk", "1")
                } else if (chkDesktopGold8.isChecked) {
                    productsSKU.put("subscription_desk", "gold")
                    productsSKU.put("subscription_duration_desk", "8")
                } else if (chkDesktopSilver1.isChecked) {
                    productsSKU.put("subscription_desk", "silver")
                    productsSKU.put("subscription_duration_desk", "1")
                } else if (chkDesktopSilver8.isChecked) {
                    productsSKU.put("subscription_desk", "silver")
                    productsSKU.put("subscription_duration_desk", "8")
                }

                if (chkWebGold1.isChecked) {
                    productsSKU.put("subscription_web", "gold")
                    productsSKU.put("subscription_duration_web", "1")
                }

                // For iOS only the duration key is sent.
                if (chkIosGold1.isChecked) {
                    productsSKU.put("subscription_duration_ios", "1")
                }

                params["SKU"] = "" + productsSKU

                return params
            }
        }
        // 15-second timeout with one retry.
        jsonPostRequest.setRetryPolicy(
            DefaultRetryPolicy(
                15000,
                1,
                1.0f
            )
        )
        SupermarketApp.addToRequestQueue(jsonPostRequest, "")
    }

    private fun onPaymentStartError(e: VolleyError?) {
        AppUtils.showVolleyError(this, e)
        AppUtils.dismissSafely(progressDialog)
    }

    /**
     * Only a "successful" result continues to the link. An "error" result shows the server's
     * message when it is longer than two characters, and other results show a payment-failed
     * toast.
     */
    private fun handlePaymentUrlResponse(response: String) {
        val json: JSONObject
        try {
            json = JSONObject(response)
            val result = AppUtils.getOptString(json, "result")
            val message = AppUtils.getOptString(json, "message")
            AppUtils.dismissSafely(progressDialog)
            if (result != "successful") {
                if (result == "error") {
                    if (message.length > 2) {
                        AppUtils.showToast(this, "" + message)
                    } else {
                        AppUtils.showToast(this, getString(R.string.unknownError))
                    }
                } else {
                    AppUtils.showToast(this, getString(R.string.paymentFailed))
                }
                return
            }
        } catch (ex: JSONException) {
            AppUtils.showToast(this, getString(R.string.unknownError) + " E = " + ex.message)

            AppUtils.dismissSafely(progressDialog)
            return
        }
        // Opens the payment link with ACTION_VIEW. Any exception while parsing or starting it,
        // such as no app able to handle it, shows a message instead.
        try {
            val paymentUri = Uri.parse(AppUtils.getOptString(json, "link"))
            val intent = Intent(Intent.ACTION_VIEW, paymentUri)
            startActivity(intent)
        } catch (ex: Exception) {
            AppUtils.showMessage(this, R.string.invalidTrackingCodeResponse)
        }
    }

    private fun copyToClipboard(card2cardNumber: String, v: View?) {
        AppUtils.copyToClipboard(self, card2cardNumber)
        AppUtils.showToast(this, getString(R.string.copied))
    }

    /**
     * The copy button simply triggers the field's own click listener, so tapping the button and
     * tapping the field both copy the card number.
     */
    private fun clickButton(card2cardField: EditFieldView, v: View?) = card2cardField.callOnClick()

    /**
     * Returns silently when no card-to-card data has arrived. Otherwise it shows the number, with
     * the description below it, in a copyable field.
     */
    fun showCard2CardDialog() {
        if (card2card == null) {
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.add_node_layout_popup, null)
        val safeDialog = AppDialogs.createStyledDialog(this, dialogView)

        if (!isFinishing) {
            safeDialog.show()
        }

        val rootLayout = dialogView.findViewById<LinearLayout>(R.id.rootLayout)

        // For a value of the form "A&B", A becomes the copyable card number and B the description
        // shown under it.
        val parts = card2card!!.split("&")
        val card2cardNumber = parts[0]

        val cardDescription = parts[1]

        dialogView.findViewById<TextView>(R.id.imgAdd1).setText(R.string.card2card)

        dialogView.findViewById<TextView>(R.id.txt1).setText(R.string.card2cardDesc)

        val card2cardField = EditFieldView(
            self, rootLayout,
            "$card2cardNumber<br>$cardDescription",
            false, false, getString(R.string.card2cardNumber), 0, 2
        )

        dialogView.findViewById<View>(R.id.apkEditLty).visibility = View.GONE
        dialogView.findViewById<View>(R.id.offCodeOk).visibility = View.GONE

        card2cardField.setOnClickListener {
            copyToClipboard(card2cardNumber, it)
        }

        card2cardField.addActionButton(R.string.copy) {
            clickButton(
                card2cardField,
                it
            )
        }

        card2cardField.getEditText().tag = "en"

        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Clears the layout first, so calling it again rebuilds the rows rather than duplicating them.
     * It adds a title and one row per item for each of two sections.
     */
    fun addPriceRows() {
        val priceRows = findViewById<LinearLayout>(R.id.pricesLayout)
        priceRows.removeAllViews()
        run {
            (FormViews.createTitledRow(
                this,
                title = "<br>   " + Extensions.toCleanText(
                    getString(R.string.priceDescForServerPacks)
                ),
                wraper = priceRows, desc = "", color = R.color.myOrangeColor
            ))
        }

        // Items are separated by "#" in the string resource, and each piece becomes one row.
        val htmlItems =
            getString(R.string.priceDescItemsForServerPacks).split("#")

        for (f in htmlItems) {
            val view = layoutInflater.inflate(R.layout.app_info_row_small_part, null)

            val txtFeatureTitle =
                view.findViewById<View>(R.id.featureTitle) as TextView
            // Trims every character up to and including the space from both ends, which covers
            // newlines and tabs left around the separators.
            txtFeatureTitle.text = f.trim { it <= ' ' }


            priceRows.addView(view)
        }

        run {
            (FormViews.createTitledRow(
                this,
                title = "<br>   " + Extensions.toCleanText(
                    getString(R.string.priceDescForAdditionalServices)
                ),
                wraper = priceRows, desc = "", color = R.color.myOrangeColor
            ))
        }

        val optionalFeatures =
            getString(R.string.priceDescItemsForAdditionalFeaturesServerPacks)
                .split("#")

        for (f in optionalFeatures) {
            val view = layoutInflater.inflate(R.layout.app_info_row_small_part, null)

            val txtFeatureTitle =
                view.findViewById<View>(R.id.featureTitle) as TextView

            txtFeatureTitle.text = f.trim { it <= ' ' }

            priceRows.addView(view)
        }
        // Applies the app font to all the rows just added.
        AppUtils.applyFontToViews(priceRows)
    }

}
