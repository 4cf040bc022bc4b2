/*
 * POST request asking the server for the current account's marketers. getParams takes the shared
 * parameters from AppUtils.buildRequestParams and adds the action name and the account's username
 * and password. The reply body reaches the listener as a String.
 */
package ir.zallemex.supermarket.marketer

import app.account.AccountManager
import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

class MarketerListRequest internal constructor(url: String,
                          responseListener: Response.Listener<String>,
                          errorListener: Response.ErrorListener) :
    JsonPostRequest(Request.Method.POST, url, responseListener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val map = AppUtils.buildRequestParams()
        map["action"] = "readMyMarketer"
        // If the account has no username or password, concatenating null sends the text "null".
        map["userName"] = "" + AccountManager.getUserName()
        map["password"] = "" + AccountManager.getPassword()
        return map
    }

}
