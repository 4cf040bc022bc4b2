/*
 * Same POST form as RemoveAllDataRequest, but with action remove_all_history.
 * ActivitySetting.sendToServerRetry sends it, and onServerResponse handles the replies successful,
 * user_not_found and error.
 */
package ir.zallemex.supermarket

import app.account.AccountManager
import com.android.volley.Request
import com.android.volley.Response
import network.JsonPostRequest
import tools.AppUtils

class RemoveAllHistoryRequest(url: String, listener: Response.Listener<String>?,
                              errorListener: Response.ErrorListener?) : JsonPostRequest(Request.Method.POST, url,
        listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        return AppUtils.buildRequestParams().apply {
            put("action", "remove_all_history")
            put("username", AccountManager.getUserName().toString())
            put("password", AccountManager.getPassword().toString())
        }
    }

}
