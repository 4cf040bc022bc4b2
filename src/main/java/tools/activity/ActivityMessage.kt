/*
 * Fetches the signed-in user's messages from the server with a POST request, lists them in a
 * RecyclerView and records each received message as read in shared preferences. The activity's
 * messages list is the adapter's only data source: loadMessages clears it, notifies the adapter,
 * then refills it in the Volley response callback. The companion's checkNewMessages needs no
 * activity; it counts the returned ids that have no read flag and stores that count under the
 * user's have_new_message key, which loadMessages resets to zero. Both requests post an action
 * plus username and password to the same endpoint.
 */
package tools.activity

import app.account.AccountManager
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import tools.AppUtils
import tools.Extensions
import tools.custom_views.MyRecyclerView

/**
 * Activity for displaying messages
 */
class ActivityMessage : SecureBaseActivity() {
    /**
     * Assigned only after the network check in onCreate passes; when offline, onCreate returns
     * first and this stays uninitialized.
     */
    lateinit var recyclerView: MyRecyclerView

    val messages = ArrayList<Message>()
    /**
     * Stays null if onCreate returns early; loadMessages dereferences it with !!, so it may only
     * run after onCreate has created the adapter.
     */
    private var adapter: MessageAdapter? = null
    private val serverUrl = "https://www.shop.example/app/supermarket/actions.php"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.messages)
        setHeaderTitle(getString(R.string.messages))

        // Returning here skips the list, adapter and refresh listener setup, so an offline screen
        // shows only the layout and cannot be pulled to refresh.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.error_no_internet)
            return
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        adapter = MessageAdapter()
        recyclerView.setAdapter(adapter)

        swipeRefreshLayout.isEnabled = true
        swipeRefreshLayout.setOnRefreshListener {
            // The spinner is cleared before the request starts; the response callback clears it
            // again after the list is refilled.
            swipeRefreshLayout.isRefreshing = false
            loadMessages()
        }

        loadMessages()
    }

    /**
     * Load messages from server
     */
    fun loadMessages() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(this, getString(R.string.error_no_internet))
            return
        }
        // Emptying the list before sending shows a blank list while loading; on a failed request
        // it stays blank and only the error is shown.
        messages.clear()
        adapter!!.notifyDataSetChanged()
        val postRequest = ReadMessagesRequest(
            serverUrl,
            { response ->
                val responseText = response
                val array = AppUtils.parseJsonArray(responseText)
                // Cleared again inside the callback so that when two refreshes overlap, the last
                // response replaces the list instead of appending duplicates.
                messages.clear()
                for (i in 0 until array.length()) {
                    val row = array.getJSONObject(i)
                    val message = Message()
                    message.id = Extensions.getJsonLong(row, "id")
                    message.title = Extensions.getJsonString(row, "title")
                    message.message = Extensions.getJsonString(row, "message")
                    message.dateTime = Extensions.getJsonString(row, "date_time")
                    messages.add(message)
                    // mark as read
                    val editor = SupermarketApp.prefs.edit()
                    // The read key is username + "is_message_read" + id; for user "ali" and id 7
                    // it is "aliis_message_read7", the same key checkNewMessages looks up to skip
                    // read messages.
                    editor.putBoolean("${AccountManager.getUserName()}is_message_read${message.id}", true).apply()
                    // Runs once per row and sets the counter to zero; an empty response array
                    // leaves the stored counter unchanged.
                    SupermarketApp.prefs.edit().putInt("${AccountManager.getUserName()}have_new_message", 0).apply()
                }
                swipeRefreshLayout.isRefreshing = false
                adapter!!.notifyDataSetChanged()
            },
            { showError(this, it) }
        )
        // 10000 ms timeout, one retry and a backoff multiplier of 1, so the retry also waits 10
        // seconds, about 20 seconds in all before the error listener fires.
        postRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                1,
                1.0f
            )
        )
        SupermarketApp.addToRequestQueue(postRequest, "")
    }

    /**
     * Display messages to user
     */
    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(self).inflate(R.layout.message_item, parent, false)
            return MessageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return messages.size
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            bindMessage(holder, position)
        }

        fun bindMessage(holder: MessageViewHolder, position: Int) {
            val message = messages[position]

            // The title is wrapped in bold markup and parsed as HTML, so markup inside a server
            // title is rendered, while the body below is set as plain text.
            holder.titleView.text = Html.fromHtml(AppUtils.wrapBold(message.title))
            holder.messageView.text = message.message
            holder.dateView.text = Html.fromHtml(AppUtils.wrapSmallFont(AppUtils.formatDateWithTime(message.dateTime)))

            // Long-press copies the plain message body; returning false reports the long click as
            // not consumed.
            holder.container.setOnLongClickListener {
                AppUtils.copyToClipboard(self, message.message)
                AppUtils.showMessage(this@ActivityMessage, R.string.copied)
                return@setOnLongClickListener false
            }
        }

        inner class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.container)
            val titleView: TextView = view.findViewById(R.id.titleView)
            val messageView: TextView = view.findViewById(R.id.messageView)
            val dateView: TextView = view.findViewById(R.id.dateView)
            private val badgeView: TextView = view.findViewById(R.id.badgeView)

            /**
             * The shared message_item layout carries a badge and an edit button that this list
             * does not use, so each row hides them.
             */
            init {
                dateView.gravity = Gravity.LEFT
                container.setPadding(10, 10, 10, 10)
                badgeView.visibility = View.GONE
                view.findViewById<View>(R.id.editButton).visibility = View.GONE
                AppUtils.applyFontToViews(container)
            }
        }
    }

    /**
     * A message received from the server
     */
    class Message {
        var id: Long = 0
        var title: String = ""
        var message: String = ""
        var dateTime: String = ""
    }

    /**
     * Request to read messages
     */
    private class ReadMessagesRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        /**
         * Adds the action and credentials to the common parameters; in Kotlin, "" + null yields
         * the text "null", so a missing username or password is sent as that word.
         */
        override fun getParams(): Map<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "readMessages"
            params["username"] = ("" + AccountManager.getUserName())
            params["password"] = ("" + AccountManager.getPassword())
            return params
        }
    }

    companion object MessageCompanion {

        /**
         * Check if there are new messages from server
         */
        fun checkNewMessages() {
            // When offline, returns without a request and keeps the previously stored count.
            if (!AppUtils.isNetworkConnected())
                return
            val username = AccountManager.getUserName()
            // The empty error listener means a failed check leaves the stored count as it was.
            val postRequest = CheckMessagesRequest(
                { response ->
                    val responseText = response
                    val array = AppUtils.parseJsonArray(responseText)
                    // Example: ids 3, 5 and 9 come back and only 5 has a read flag, so 2 is
                    // stored.
                    var unreadCount = 0
                    for (i in 0 until array.length()) {
                        val row = array.getJSONObject(i)
                        val id = Extensions.getJsonLong(row, "id")
                        val isRead =
                            SupermarketApp.prefs.getBoolean(username + "is_message_read" + id, false)
                        if (!isRead)
                            unreadCount++
                    }
                    SupermarketApp.prefs.edit().putInt(username + "have_new_message", unreadCount).apply()
                },
                { }
            )
            postRequest.setRetryPolicy(
                DefaultRetryPolicy(
                    10000,
                    1,
                    1.0f
                )
            )
            SupermarketApp.addToRequestQueue(postRequest, "")
        }

        /**
         * Used by loadMessages' error callback to show the Volley error on that activity.
         */
        private fun showError(activity: ActivityMessage, error: VolleyError) {
            AppUtils.showVolleyError(activity, error)
        }

        /**
         * Request to check messages
         */
        class CheckMessagesRequest(
            listener: Response.Listener<String>,
            errorListener: Response.ErrorListener
        ) : JsonPostRequest(Request.Method.POST, "https://www.shop.example/app/supermarket/actions.php", listener, errorListener) {

            override fun getParams(): Map<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "checkMessages"
                params["username"] = ("" + AccountManager.getUserName())
                params["password"] = ("" + AccountManager.getPassword())
                return params
            }
        }

    }
}
