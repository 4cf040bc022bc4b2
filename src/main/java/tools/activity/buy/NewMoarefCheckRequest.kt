/*
 * Volley POST request asking the buy endpoint to run "checkMoaref" for the id typed into the given
 * field, along with the account's user name and no password.
 */
package tools.activity.buy

import app.account.AccountManager

import com.android.volley.Request
import com.android.volley.Response

import network.JsonPostRequest

import tools.AppUtils
import tools.custom_views.MyEditText

class NewMoarefCheckRequest(
    private val input: MyEditText,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : JsonPostRequest(
    Request.Method.POST, "https://www.market.example/app/supermarket/buy/actions.php",
    listener, errorListener
) {

    /**
     * The field's text is taken when Volley builds the body, not when the request object is
     * created.
     */
    override fun getParams(): Map<String, String> {
        val param = AppUtils.buildRequestParams()

        param["action"] = "checkMoaref"
        param["id"] = input.string
        param["username"] = "" + AccountManager.getUserName()


        return param
    }
}
