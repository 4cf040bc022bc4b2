/*
 * Fetches one marketer's record from the backend through Volley and hands it to a callback as a
 * LedgerQueries.Note. fetchMarketer queues a ReadMarketerRequest whose parameters carry the
 * action, the marketer id and the current account credentials. On success, parseMarketer maps the
 * JSON reply into the note. On failure, the error is only shown on the activity and the callback
 * is never called.
 */
package app.marketer

import android.app.Activity

import app.account.AccountManager

import callback.ResultCallback

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError

import database.LedgerQueries
import database.TableSchema

import ir.zallemex.supermarket.SupermarketApp

import network.JsonPostRequest

import org.json.JSONObject

import tools.AppUtils
import tools.Extensions

object MarketerApi : TableSchema() {

    fun fetchMarketer(activity: Activity, id: Long, work: ResultCallback) {
        val currentName: String = "https://www.store-backend.example/app/supermarket/actions.php"
        val response: Response.Listener<String> = Response.Listener<String> { str: String? -> parseMarketer(work, str) }
        val error: Response.ErrorListener = Response.ErrorListener { volleyError: VolleyError? -> AppUtils.showVolleyError(activity, volleyError) }
        val readMarketerRequest = ReadMarketerRequest(currentName, id, response, error)
        // With a 25000 ms timeout, one retry and a multiplier of 1.0, Volley makes at most two
        // attempts. The first waits 25000 ms, and the retry waits 50000 ms, because each retry
        // adds the timeout times the multiplier.
        readMarketerRequest.setRetryPolicy(
            DefaultRetryPolicy(
            25000,
            1,
            1.0f
        ))
        SupermarketApp.addToRequestQueue(readMarketerRequest, "")
    }

    private fun parseMarketer(
        work: ResultCallback,
        response: String?
    ) {
        // A null response makes !! throw before any field is read, so work is called only when the
        // whole parse completes.
        val root: JSONObject = AppUtils.parseJsonObject(response!!)
        val n: LedgerQueries.Note = LedgerQueries.Note()
        n.marketerId = Extensions.getJsonLong(root, "marketer_id")
        n.username = Extensions.getJsonString(root, "marketer_username")
        n.name = Extensions.getJsonString(root, "marketer_name")
        n.phone = Extensions.getJsonString(root, "marketer_phone")
        n.info = Extensions.getJsonString(root, "info")

        work.invoke(n)
    }

    /**
     * Method 1 is Volley's POST. getParams adds the action, marketer id, username and password to
     * the map from AppUtils.buildRequestParams.
     */
    class ReadMarketerRequest(currentName: String?, private val id: Long, response: Response.Listener<String>?, error: Response.ErrorListener?) : JsonPostRequest(1, currentName, response, error) {
        protected override fun getParams(): MutableMap<String, String> {
            val params: MutableMap<String, String> = AppUtils.buildRequestParams()
            params.put("action", "readMarketer")
            params.put("marketer_id", "" + id)
            params.put("username", "" + AccountManager.getUserName())
            params.put("password", "" + AccountManager.getPassword())
            return params
        }
    }
}
