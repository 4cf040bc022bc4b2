/*
 * Volley POST request to the buy endpoint that sends the "activeByCode" action with the account's
 * user name, password and the given code, added to the base request parameters.
 */
package tools.activity.buy

import app.account.AccountManager

import com.android.volley.Request
import com.android.volley.Response

import network.JsonPostRequest

import tools.AppUtils

class NewCodeActivationRequest(
    private val code: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : JsonPostRequest(
    Request.Method.POST, "https://www.market.example/app/supermarket/buy/actions.php",
    listener, errorListener
) {

    /**
     * Volley calls this when it writes the body, so the credentials are read at send time, not
     * when the request is constructed.
     */
    override fun getParams(): Map<String, String> {
        val param = AppUtils.buildRequestParams()

        param["action"] = "activeByCode"
        param["username"] = AccountManager.getUserName()
        param["password"] = AccountManager.getPassword()
        param["code"] = "" + code;


        return param
    }
}
