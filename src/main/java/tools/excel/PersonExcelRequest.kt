/*
 * A Volley POST to the backend actions endpoint. It sends AppUtils.buildRequestParams plus an
 * action and key requesting the person Excel file, and passes the response string to the listener.
 */
package tools.excel

import com.android.volley.Response

import network.JsonPostRequest

import tools.AppUtils

class PersonExcelRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener)
    : JsonPostRequest(com.android.volley.Request.Method.POST, "http://www.shop-backend.example/app/supermarket/actions.php", listener, errorListener) {

    override fun getParams(): MutableMap<String, String> {
        val params = AppUtils.buildRequestParams()
        params["action"] = "getContactUs"
        params["key"] = "personExcelFileNew"
        return params
    }
}
