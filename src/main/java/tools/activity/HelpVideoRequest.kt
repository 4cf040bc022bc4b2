/*
 * Defines the POST request for the help video list, sending the shared request parameters with
 * action set to "getEducationVideos" and passing the response to the given listeners.
 */
package tools.activity

import com.android.volley.Request
import com.android.volley.Response

import network.JsonPostRequest

import tools.AppUtils

class HelpVideoRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(Request.Method.POST, "http://api.store.example/app/shop/actions.php", listener, errorListener)
{
    override fun getParams(): MutableMap<String, String>
    {
        val params = AppUtils.buildRequestParams()
        params["action"] = "getEducationVideos"
        return params
    }
}
