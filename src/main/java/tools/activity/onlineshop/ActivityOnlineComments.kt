/*
 * Lists every product comment from the shop endpoint and lets the user approve, reject or delete
 * each one. onCreate sets up the list and pull-to-refresh, then calls loadComments, which clears
 * both lists, posts a Volley request with the account credentials and fills arrayAll and then
 * arrayToShow from the returned JSON array. A row button opens a confirm dialog whose positive
 * action calls updateCommentStatus with code 1, 2 or 3. Only an "ok" reply writes the new status
 * into the local item and redraws the list.
 */
package tools.activity.onlineshop

import app.account.AccountManager
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import network.JsonPostRequest
import org.json.JSONArray
import org.json.JSONException
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyRecyclerView

class ActivityOnlineComments : SecureBaseActivity() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: CommentAdapter
    /**
     * Data source the adapter reads; after a load it holds the same CommentItem objects as
     * arrayAll.
     */
    lateinit var arrayToShow: ArrayList<CommentItem>
    /**
     * Full parsed result of the last load; updateCommentStatus patches items here and in
     * arrayToShow.
     */
    lateinit var arrayAll: ArrayList<CommentItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHeaderTitle("لیست نظرات")
        setContentView(R.layout.activity_main_simple_list)

        // Pull-to-refresh runs a full reload, so statuses come back from the server rather than
        // from local edits.
        swipeRefreshLayout.setOnRefreshListener { loadComments() }



        // Both lists must exist before the adapter is attached, because getItemCount reads
        // arrayToShow and touching an unset lateinit throws.
        arrayAll = ArrayList()
        arrayToShow = ArrayList()
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        mAdapter = CommentAdapter()
        recyclerView.setAdapter(mAdapter)

        loadComments()
    }

    /**
     * Replaces the list with the server's current comments; any earlier rows are dropped before
     * the request is sent.
     */
    fun loadComments() {
        // When offline it shows a message and stops the spinner, leaving the current rows
        // untouched.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.no_internet_connection)
            swipeRefreshLayout.isRefreshing = false
            return
        }

        swipeRefreshLayout.isRefreshing = true
        // The list is emptied and redrawn up front, so it stays empty if the request or the
        // parsing fails.
        arrayToShow.clear()
        arrayAll.clear()
        mAdapter.notifyDataSetChanged()

        val progressDialog = AppUtils.createLoadingDialog(self)
        // A body of exactly "error" is the server's failure signal and is handled before any JSON
        // parsing.
        val listener = Response.Listener<String> { response ->
            if (response == "error") {
                swipeRefreshLayout.isRefreshing = false
                AppUtils.dismissSafely(progressDialog)
                val title = getString(R.string.app_name)
                val message = getString(R.string.network_error_description)
                AppDialogs.showTwoButtonDialogWithDefaults(this, title, message)
                return@Listener
            }
            swipeRefreshLayout.isRefreshing = false
            AppUtils.dismissSafely(progressDialog)
            try {
                // The body must be a top-level JSON array of objects. A bad element throws midway:
                // items parsed so far stay in arrayAll, but arrayToShow is never filled, so
                // nothing is shown.
                val rootObj = JSONArray(response)
                for (i in 0 until rootObj.length()) {
                    val item = CommentItem()
                    val itemObj = rootObj.getJSONObject(i)
                    item.id = AppUtils.getOptInt(itemObj, "id")
                    item.productId = AppUtils.getOptLong(itemObj, "product_id")
                    item.userName = AppUtils.getOptString(itemObj, "name")
                    item.title = AppUtils.getOptString(itemObj, "title")
                    item.comment = AppUtils.getOptString(itemObj, "comment")
                    item.date = AppUtils.getOptString(itemObj, "add_date")
                    item.status = AppUtils.getOptInt(itemObj, "status")
                    arrayAll.add(item)
                }
                swipeRefreshLayout.isRefreshing = false
                // arrayToShow is filled only after the whole array has parsed, so the screen never
                // shows a partial list.
                arrayToShow.addAll(arrayAll)
                mAdapter.notifyDataSetChanged()
            } catch (e: JSONException) {
                swipeRefreshLayout.isRefreshing = false
                AppUtils.showMessage(this, R.string.network_error_description)
                AppUtils.dismissSafely(progressDialog)
            }
        }

        // Transport or HTTP failures end up here; the list stays as cleared above.
        val errorListener = Response.ErrorListener { error ->
            AppUtils.showVolleyError(this, error)
            AppUtils.dismissSafely(progressDialog)
            swipeRefreshLayout.isRefreshing = false
        }
        // Each attempt waits up to 25000 ms, with Volley's default retry count and backoff, so a
        // slow server can receive the same POST more than once.
        val request = GetCommentsRequest(listener, errorListener)
            .apply { setRetryPolicy(DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)) }
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Mutable row record. Status 0 is pending, 1 is approved and 2 is rejected; deleteComment
     * sends 3, which getStatusText shows through its else branch.
     */
    inner class CommentItem {
        var id = 0
        var productId = 0L
        var userName = ""
        var title = ""
        var comment = ""
        var date = ""
        var status = 0
    }

    /**
     * Reads arrayToShow directly with no diffing, so every data change must be followed by
     * notifyDataSetChanged.
     */
    inner class CommentAdapter : RecyclerView.Adapter<CommentAdapter.CommentViewHolder>() {
        override fun getItemCount(): Int {
            return arrayToShow.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
            val view = LayoutInflater.from(self).inflate(R.layout.item_support_ticket, parent, false)
            return CommentViewHolder(view)
        }

        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            bindComment(holder, position)
        }

        private fun bindComment(holder: CommentViewHolder, position: Int) {
            val item = arrayToShow[position]
            // HTML header with three parts joined by <br>: the user name, the product name looked
            // up by productId, and the gray date followed by the gray status text.
            val header = item.userName + "<br>" + ProductDao.getProductName(item.productId)+"<br>"+
                    AppUtils.wrapGrayFont("(${AppUtils.formatDate(item.date)})") + " " +
                    AppUtils.wrapGrayFont(getStatusText( item.status ))
            holder.infoView.text = Html.fromHtml(header)
            holder.titleView.text = Html.fromHtml(AppUtils.wrapBold(item.title))
            holder.commentView.text = Html.fromHtml(item.comment)
            // Listeners are set again on every bind, so a recycled holder always acts on the item
            // at its current position.
            holder.infoView.setOnClickListener { openProduct(item, it) }
            holder.approveButton.setOnClickListener { confirmApprove(item, it) }
            holder.rejectButton.setOnClickListener { confirmReject(item, it) }
            holder.deleteButton.setOnClickListener { confirmDelete(item, it) }
            AppUtils.applyFontToViews(holder.buttonsLayout)
        }

        private fun openProduct(item: CommentItem, view: View) {
            ProductDao.openProductView(this@ActivityOnlineComments, item.productId)
        }

        private fun confirmApprove(item: CommentItem, view: View) {
            val title = getString(R.string.app_name)
            val message = getString(R.string.are_you_sure)
            val confirmText = getString(R.string.approve)
            val cancelText = getString(R.string.alert_btn_cancel)
            // approveComment runs only from the positive button; cancelling does nothing.
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this@ActivityOnlineComments,
                title = title,
                message = message,
                positiveText = confirmText,
                negativeText = cancelText,
                onConfirm = { approveComment(item) })
        }

        private fun approveComment(item: CommentItem) {
            // Code 1 means approved.
            updateCommentStatus(item.id, 1)
        }

        private fun confirmReject(item: CommentItem, view: View) {
            val title = getString(R.string.app_name)
            val message = getString(R.string.are_you_sure)
            val confirmText = getString(R.string.reject)
            val cancelText = getString(R.string.alert_btn_cancel)
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this@ActivityOnlineComments,
                title = title,
                message = message,
                positiveText = confirmText,
                negativeText = cancelText,
                onConfirm = { rejectComment(item) })
        }

        private fun rejectComment(item: CommentItem) {
            // Code 2 means rejected.
            updateCommentStatus(item.id, 2)
        }

        private fun confirmDelete(item: CommentItem, view: View) {
            val title = getString(R.string.app_name)
            val message = getString(R.string.are_you_sure)
            val confirmText = getString(R.string.delete)
            val cancelText = getString(R.string.alert_btn_cancel)
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this@ActivityOnlineComments,
                title = title,
                message = message,
                positiveText = confirmText,
                negativeText = cancelText,
                onConfirm = { deleteComment(item) })
        }

        private fun deleteComment(item: CommentItem) {
            // Code 3 marks the comment deleted. The row is not removed and stays listed with the
            // deleted status text.
            updateCommentStatus(item.id, 3)
        }

        /**
         * Reuses a support-ticket row layout. It hides that layout's two buttons and inserts a
         * vertical bar at index 0 of buttonsLayout, then builds three MyBtn views with that bar as
         * their parent argument.
         */
        inner class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val buttonsLayout: LinearLayout = itemView.findViewById(R.id.buttonsLayout)
            val infoView: TextView = itemView.findViewById(R.id.infoView)
            val titleView: TextView = itemView.findViewById(R.id.titleView)
            val commentView: TextView = itemView.findViewById(R.id.commentView)
            val approveButton: View
            val rejectButton: View
            val deleteButton: View

            init {
                val markReadButton: View = itemView.findViewById(R.id.viewAnswersButton)
                markReadButton.visibility = View.GONE
                val answerButton: View = itemView.findViewById(R.id.answerButton)
                answerButton.visibility = View.GONE
                // Allows up to three lines, one for each <br> part of the header built in
                // bindComment.
                infoView.isSingleLine = false
                infoView.maxLines = 3
                val buttonBarLayout = LinearLayout(this@ActivityOnlineComments).apply { orientation = LinearLayout.VERTICAL }
                buttonsLayout.addView(buttonBarLayout, 0)
                approveButton = MyBtn(this@ActivityOnlineComments, buttonBarLayout, MyBtn.getTypeBordered(), "تایید")
                rejectButton = MyBtn(this@ActivityOnlineComments, buttonBarLayout, MyBtn.getTypeBordered(), "رد")
                deleteButton = MyBtn(this@ActivityOnlineComments, buttonBarLayout, MyBtn.getTypeBordered(), "حذف")
            }
        }
    }

    /**
     * Maps status codes to labels. 0 is pending, 1 goes through toSafeText, 2 through
     * toSimpleText, and any other value, including 3, reads as deleted.
     */
    fun getStatusText(status: Int): String {
        return when (status) {
            0 -> "در انتظار تایید"
            1 -> Extensions.toSafeText("تایید شده")
            2 -> Extensions.toSimpleText("تایید نشده")
            else -> "حذف شده"
        }
    }

    /**
     * Sends one status change and, on success, applies it locally without reloading.
     */
    fun updateCommentStatus(commentId: Int, newStatus: Int) {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(this, R.string.no_internet_connection)
            swipeRefreshLayout.isRefreshing = false
            return
        }
        // Unlike loadComments, it does not clear the list, so rows stay visible while the request
        // runs.
        swipeRefreshLayout.isRefreshing = true
        val progressDialog = AppUtils.createLoadingDialog(self)
        val listener = Response.Listener<String> { response ->
            if (response == "error") {
                swipeRefreshLayout.isRefreshing = false
                AppUtils.dismissSafely(progressDialog)
                val title = getString(R.string.app_name)
                val message = getString(R.string.network_error_description)
                AppDialogs.showTwoButtonDialogWithDefaults(this, title, message)
                return@Listener
            }
            swipeRefreshLayout.isRefreshing = false
            AppUtils.dismissSafely(progressDialog)
            // A reply other than "ok" or "error" only stops the spinner, and the local status
            // stays unchanged.
            if (response == "ok") {
                // Only the first item with a matching id is updated. Both lists hold the same
                // objects after a load, so the second loop writes a value that is already set.
                for (item in arrayAll) {
                    if (item.id == commentId) {
                        item.status = newStatus
                        break
                    }
                }

                for (item in arrayToShow) {
                    if (item.id == commentId) {
                        item.status = newStatus
                        break
                    }
                }
                mAdapter.notifyDataSetChanged()
            }
        }
        val errorListener = Response.ErrorListener { error ->
            AppUtils.showVolleyError(this, error)
            AppUtils.dismissSafely(progressDialog)
            swipeRefreshLayout.isRefreshing = false
        }

        val request = UpdateCommentStatusRequest(commentId, newStatus, listener, errorListener)
            .apply { setRetryPolicy(DefaultRetryPolicy(25000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)) }
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Asks for every comment using the action get_all_comments and the credentials stored in
     * AccountManager.
     */
    class GetCommentsRequest(
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, USER_URL, listener, errorListener) {

        /**
         * Volley calls this when it builds the request body, so the credentials are read at send
         * time, not at construction.
         */
        override fun getParams(): Map<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "get_all_comments"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            return params
        }
    }

    /**
     * Adds comment_id and status as decimal strings; approving comment 42, for example, sends
     * comment_id=42 and status=1.
     */
    class UpdateCommentStatusRequest(
        private val commentId: Int,
        private val status: Int,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : JsonPostRequest(Method.POST, USER_URL, listener, errorListener) {

        override fun getParams(): Map<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "update_comment_status"
            params["username"] = AccountManager.getUserName()
            params["password"] = AccountManager.getPassword()
            params["comment_id"] = commentId.toString()
            params["status"] = status.toString()
            return params
        }
    }

    /**
     * Both requests post to this one endpoint and are told apart only by the action parameter.
     */
    companion object {
        private const val USER_URL =
            "https://www.shop-api.example/app/supermarket/online_shop/action.php"
    }
}
