/*
 * Builds the POST that loadPayments sends to fetch the payment list. It adds action pay_list and
 * the stored account username and password to the common params, and returns the body as a string
 * to the listeners.
 */
package tools.activity.onlineshop

import app.account.AccountManager
import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

class SellListRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener
) : JsonPostRequest(Request.Method.POST, "https://www.shop-server.example/app/supermarket/online_shop/action.php", listener, errorListener) {

    override fun getParams(): Map<String, String> {

        val params = AppUtils.buildRequestParams()

        params.put("action", "pay_list")

        params.put("username", AccountManager.getUserName())
        params.put("password", AccountManager.getPassword())

        return params
    }

}
