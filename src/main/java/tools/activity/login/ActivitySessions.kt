/*
 * Shows the devices logged in to the current account and lets the user end any session except the
 * current one. Each onResume and each pull-to-refresh calls loadSessions, which posts a
 * readSessions request with the stored credentials. parseSessions then clears lytAll and rebuilds
 * one row per returned object through addSessionView. A row's remove button runs the companion
 * chain onRemoveClick, removeSession and sendRemoveRequest, and its success callback calls
 * loadSessions again, so the list is reloaded from the server after a removal.
 */
package tools.activity.login

import app.account.AccountManager
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONObject
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import widgets.FormViews

class ActivitySessions : SecureBaseActivity() {

    private val url = "https://www.shopapp.example/app/supermarket/login/action.php"

    /**
     * Holds the session rows. parseSessions empties it before each rebuild and addSessionView
     * appends to it, so it must be bound here in onCreate before the first load.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_list_view)
        setHeaderTitle(getString(R.string.login_devices))
        lytAll = findViewById(R.id.layoutAll)

        bottomView.hide()

        // Without a network the activity finishes before the refresh listener is attached.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.no_network))
            finish()
            return
        }

        swipeRefreshLayout.setOnRefreshListener { onRefresh(this) }

    }

    /**
     * Loading here rather than in onCreate re-reads the list each time the screen returns to the
     * front, for example after coming back from another screen.
     */
    override fun onResume() {
        super.onResume()

        loadSessions()
    }

    /**
     * Each entry becomes a form field of the POST. Prepending an empty string to the password and
     * shop code turns whatever those getters return into a String.
     */
    internal inner class ReadSessionsRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(
        Request.Method.POST,
        url,
        listener,
        errorListener
    ) {
        override fun getParams(): MutableMap<String, String> {
            val headers = AppUtils.buildRequestParams()
            headers["charset"] = "utf-8"
            headers["action"] = "readSessions"
            headers["userName"] = AccountManager.getUserName()
            headers["password"] = "" + AccountManager.getPassword()
            headers["shopCode"] = "" + AccountManager.getShopCode()
            return headers
        }
    }

    /**
     * The spinner stops at once instead of when the response arrives, so it does not track the
     * request. The reload then runs the same path as onResume.
     */
    private fun onRefresh(sessions: ActivitySessions) {
        sessions.swipeRefreshLayout.isRefreshing = false
        loadSessions()
    }

    /**
     * The network is checked again because this runs long after onCreate, from a refresh or after
     * a removal. Without a network the activity finishes.
     */
    fun loadSessions() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.no_network))
            finish()
            return
        }

        val done: Response.Listener<String> =
            Response.Listener { response -> parseSessions(this, response) }

        val error: Response.ErrorListener =
            Response.ErrorListener { error -> onLoadError(this, error) }

        val request = ReadSessionsRequest(url, done, error)
        // This is a 10000 ms timeout, one retry and a backoff multiplier of 1.0. Volley adds the
        // timeout times the multiplier before retrying, so the second attempt waits up to 20000
        // ms.
        request.setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    private fun onLoadError(sessions: ActivitySessions, error: VolleyError) {
        AppUtils.showVolleyError(sessions, error)
    }

    /**
     * Expects a JSON array of session objects. Each token is kept only for that row's remove
     * click, and last_seen is turned into readable text. A current_device value of 1 marks this
     * device, and any other value marks another device.
     */
    private fun parseSessions(sessions: ActivitySessions, response: String) {
        val shopsArr = AppUtils.parseJsonArray(response)
        // Clearing first keeps repeated loads from stacking duplicate rows.
        sessions.lytAll.removeAllViews()

        val count = shopsArr.length()
        for (i in 0 until count) {
            val shopObj: JSONObject = shopsArr[i] as JSONObject
            val token = Extensions.getJsonString(shopObj, "token")
            val deviceModel = Extensions.getJsonString(shopObj, "device_model")
            val lastSeen = AppUtils.formatDateWithTime(
                Extensions.getJsonString(shopObj, "last_seen"),
                returnReadableMode = true
            )
            val ip = Extensions.getJsonString(shopObj, "ip")
            val currentDevice = Extensions.getJsonInt(shopObj, "current_device")
            sessions.addSessionView(token, deviceModel, ip, lastSeen, currentDevice == 1)
        }

        // The whole window view tree is passed after every row exists, so all newly added rows are
        // included.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    /**
     * Builds one card from layout_session_row. The device model comes first and is tagged m,
     * followed by the last-activity text and the IP. All three go into the card's own inner
     * layoutAll, not the activity's list.
     */
    fun addSessionView(
        token: String, device_model: String,
        ip: String, last_seen: String, isCurrent: Boolean
    ) {
        val shopLayout =
            layoutInflater.inflate(R.layout.layout_session_row, null)

        shopLayout.findViewById<View>(R.id.ivEdit).visibility = View.GONE

        val layRow = shopLayout.findViewById<LinearLayout>(R.id.layoutAll)

        if (isCurrent) {
            val tvName = FormViews.createTextView(
                self, layRow,
                "$device_model (" + getString(R.string.current_device) + ")"
            )
            tvName.tag = "m"
        } else {
            val tvName = FormViews.createTextView(self, layRow, device_model)
            tvName.tag = "m"
        }

        FormViews.createTextView(
            self, layRow, getString(R.string.last_activity) +
                    " : " + last_seen
        )
        FormViews.createTextView(self, layRow, ip)

        FormViews.alternateRowBackgrounds(self, layRow)

        val tvRemove = shopLayout.findViewById<TextView>(R.id.tvRemove)
        tvRemove.text = getString(R.string.remove)
        tvRemove.setTextColor(getColorOf(R.color.my_red))
        // Each row captures its own token, so each button removes only its own session.
        tvRemove.setOnClickListener { v -> onRemoveClick(this, token, v) }

        // The current device's row goes to index 0, so it sits at the top whatever order the
        // server returns. Its remove button is INVISIBLE rather than GONE, so the button still
        // takes up its space.
        if (isCurrent) {
            tvRemove.visibility = View.INVISIBLE
            lytAll.addView(shopLayout, 0)
        } else {
            lytAll.addView(shopLayout)
        }

        // A row inflated with a null parent has no layout params until addView assigns
        // LinearLayout defaults, so the cast and margins only work after the add. The margins are
        // 20 px on left, top and right and none at the bottom.
        val layoutParams =
            shopLayout.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(20, 20, 20, 0)
    }

    companion object {
        /**
         * The confirmation dialog does not open without a network. Otherwise removal starts only
         * from the dialog's confirm action.
         */
        private fun onRemoveClick(
            sessions: ActivitySessions,
            token: String,
            v: View
        ) {
            if (!AppUtils.isNetworkConnected()) {
                AppUtils.showToast(sessions, SupermarketApp.context.getString(R.string.no_network))
                return
            }

            val message = sessions.getString(R.string.remove_session_question)
            val delete = sessions.getString(R.string.remove_session_confirm)

            AppDialogs.showTwoButtonDialogWithDefaults(
                sessions.self, message, delete
            ) { removeSession(sessions, token) }
        }

        private fun removeSession(sessions: ActivitySessions, token: String) {
            sendRemoveRequest(
                sessions,
                token
            ) { reloadSessionsAfterRemove(sessions) }
        }

        private fun reloadSessionsAfterRemove(
            sessions: ActivitySessions
        ) {
            sessions.loadSessions()
        }

        // Asks the server to remove the session with the given token, then runs endWork
        fun sendRemoveRequest(
            activity: Activity,
            token: String,
            endWork: () -> Unit
        ) {
            // Any successful HTTP response counts as done, because runEndWork ignores the response
            // body. Only Volley errors reach onError.
            val done: Response.Listener<String> =
                Response.Listener { response -> runEndWork(endWork, response) }

            val error: Response.ErrorListener =
                Response.ErrorListener { error -> onError(activity, error) }

            val request: RemoveSessionRequest
            request = RemoveSessionRequest(
                "https://www.shopapp.example/app/supermarket/login/action.php",
                token, done, error
            )
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    10000, 1, 1.0f
                )
            )
            SupermarketApp.addToRequestQueue(request, "")
        }

        private fun runEndWork(
            endWork: () -> Unit,
            response: String
        ) {
            endWork.invoke()
        }

        private fun onError(activity: Activity, error: VolleyError) {
            AppUtils.showVolleyError(activity, error)
        }

        /**
         * The nested class holds no reference to the activity, so sendRemoveRequest works with any
         * Activity. tokenForRemove names the session to end, while the credentials identify the
         * account.
         */
        class RemoveSessionRequest(
            url: String,
            private val token: String,
            listener: Response.Listener<String>,
            errorListener: Response.ErrorListener
        ) : JsonPostRequest(
            Request.Method.POST,
            url,
            listener,
            errorListener
        ) {
            override fun getParams(): MutableMap<String, String> {
                val headers = AppUtils.buildRequestParams()
                headers["action"] = "removeSession"
                headers["userName"] = AccountManager.getUserName()
                headers["password"] = "" + AccountManager.getPassword()
                headers["shopCode"] = "" + AccountManager.getShopCode()
                headers["tokenForRemove"] = token
                return headers
            }
        }
    }
}
