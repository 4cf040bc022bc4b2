package tools

import com.android.volley.Response
import network.JsonPostRequest
import app.account.AccountManager

object AppUtils {

    class ExceptionReportRequest(
        url: String,
        private val error: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, url, listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "exeption"
            params["error"] = "" + error
            params["username"] = "" + AccountManager.getUserName()
            params["password"] = "" + AccountManager.getPassword()
            return params
        }
    }

    class GoogleDownloadLinkRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = "google_download_link"
            return params
        }
    }

    class ContactUsRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = Constants.CONTACT_US_KEY
            return params
        }
    }

    class ContactUsByCountryRequest(
        private val country: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            if (country == "afganestan") {
                params["key"] = Constants.AFGHANISTAN_CONTACT_KEY
            } else {
                params["key"] = Constants.DEFAULT_CONTACT_KEY
            }
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactUsKeyBRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["key"] = Constants.CONTACT_KEY_B
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactUsKeyCRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["key"] = Constants.CONTACT_KEY_C
            params["action"] = "getContactUs"
            return params
        }
    }

    class ContactUsKeyERequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = Constants.CONTACT_KEY_E
            return params
        }
    }

    class ContactUsKeyFRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, "http://www.market.example/app/supermarket/actions.php", listener, errorListener) {

        override fun getParams(): MutableMap<String, String> {
            val params = buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = Constants.CONTACT_KEY_F
            return params
        }
    }
}
