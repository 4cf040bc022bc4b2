/*
 * Volley POST request that asks the online shop endpoint for the saved slider list and hands the
 * raw response string to its listener. getParams adds the action name and the current account
 * credentials to the shared base parameters.
 */
package tools.activity.onlineshop

import app.account.AccountManager
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

class GetSlidersRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    JsonPostRequest(
        Method.POST,
        "https://www.shop.example/app/supermarket/online_shop/action.php",
        listener,
        errorListener
    ) {


    override fun getParams(): MutableMap<String, String> {
        val result: MutableMap<String, String> = AppUtils.buildRequestParams()
        result["action"] = "get_slider"
        result["username"] = AccountManager.getUserName()
        result["password"] = AccountManager.getPassword()
        return result
    }
}
