package tools

import com.android.volley.Response
import network.JsonPostRequest

/**
 * Asks the server for the app's own link (a getContactUs value, like the other contact-link
 * requests in AppUtils); the reply is the link as plain text.
 */
class AppLinkRequest(
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        params["action"] = "getContactUs"
        params["key"] = "app_link"
        return params
    }
}
