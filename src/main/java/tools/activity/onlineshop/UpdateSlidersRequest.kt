/*
 * Volley POST request that replaces the slider list on the online shop endpoint. The caller passes
 * the list already serialized as a JSON array string. It is sent unchanged as the slider
 * parameter, alongside the action name and account credentials.
 */
package tools.activity.onlineshop

import app.account.AccountManager
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

class UpdateSlidersRequest(private val slider: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
    JsonPostRequest(
        Method.POST,
        "https://www.shop.example/app/supermarket/online_shop/action.php",
        listener,
        errorListener
    ) {


    override fun getParams(): MutableMap<String, String> {
        val result: MutableMap<String, String> = AppUtils.buildRequestParams()
        result["action"] = "update_slider"
        result["username"] = AccountManager.getUserName()
        result["password"] = AccountManager.getPassword()
        result["slider"] = slider.toString()
        return result
    }
}
