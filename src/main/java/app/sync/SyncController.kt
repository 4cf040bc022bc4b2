/*
 * Runs a two-way sync between the local database tables and a remote server for the current user.
 * start checks the network, login and premium status, then uploadLocalChanges collects up to 30
 * unsent rows on a background thread and posts them. handleServerResults sets each row's sent flag
 * from the per-row results and loops back to upload again. Once no unsent rows remain,
 * startDownload fetches server data in numbered parts, saveDownloadedData writes each part and
 * onDownloadDone requests the next part or finishes. The syncing flag, finishCallback, the
 * progress counters and partIndex are shared across these asynchronous steps, and every screen
 * update goes through runOnUiThread.
 */
package app.sync

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot

import app.account.AccountManager
import app.chart.BaseDrawerActivity
import app.media.BackgroundThenUi
import app.person.balance.PersonDao
import database.DatabaseSetup
import database.TableSchema
import premium.PremiumManager

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

import tools.AppUtils
import tools.Extensions
import tools.activity.ActivityCounter

/**
 * An instance runs one sync at a time; calling start again during a run only chains the new
 * callback onto the current run.
 */
class SyncController {

    // State fields
    private var activity: Activity? = null
    /**
     * Taken from start's argument, but forced to true when no sync date is stored for the user;
     * when true, start opens the blocking progress dialog.
     */
    private var forceSync: Boolean = false
    /**
     * Called with true or false when a run ends; every failure path invokes it with false.
     */
    private var finishCallback: ((Boolean) -> Unit)? = null
    /**
     * Guards against overlapping runs; it is cleared on each terminal path: a connection error, an
     * error result code, a failed upload or the last download part.
     */
    private var syncing: Boolean = false

    // Progress tracking
    private var totalCount: Int = 0
    /**
     * Rows the server has answered in this run, failed ones included; together with totalCount it
     * gives the upload percentage, e.g. 30 answered of 45 pending gives 66.
     */
    private var doneCount: Int = 0

    // Progress dialog fields
    private var progressDialog: Dialog? = null
    /**
     * Set only when the progress dialog is shown; while it is null, step updates are skipped.
     */
    private var detailText: TextView? = null
    private var titleText: TextView? = null

    // Sync metadata
    private var lastSyncDate: String = "2022-01-01 00:00:00"
    /**
     * Zero-based download part number sent to the server as "part"; start resets it and each extra
     * part increments it.
     */
    private var partIndex: Int = 0

    // Constants
    private val batchSize: Int = 30

    init {
        android.util.Log.i("efswdfve234234qw3fg3efw", "Sync start")
    }

    fun start(
        activity: Activity?,
        forceSync: Boolean = false,
        finishWork: (Boolean) -> Unit
    ) {
        // A null activity keeps the previously stored one, so later UI calls still have a target.
        if (activity != null) {
            this.activity = activity
        }
        this.forceSync = forceSync

        // Without a network the callback gets false at once; the error message is shown only if an
        // activity is known.
        if (!AppUtils.isNetworkConnected()) {
            finishWork(false)
            val act = this.activity ?: return
            showMessage(
                AppUtils.wrapRedFont(act.getString(R.string.error_connection)),
                AppUtils.wrapRedFont(act.getString(R.string.result_fail)),
                true
            )
            return
        }

        // A user who is not logged in or not on a premium server gets false without any message.
        if (!AccountManager.isLoggedIn() || !PremiumManager.isPremiumServer) {
            finishWork(false)
            return
        }

        // During a run the existing callback is wrapped, so the first caller and then the new one
        // receive the same result. The forceSync field was already overwritten above.
        if (syncing) {
            val firstCallback = finishCallback
            finishCallback = { firstCallback?.invoke(it); finishWork(it) }
            return
        }
        this.finishCallback = finishWork

        syncing = true
        partIndex = 0

        // Prefixing with "" turns the nullable preference into a String. A stored value equal to
        // the default date forces the sync, so a user's first sync always shows the dialog.
        val savedDate = "" + SupermarketApp.prefs
            .getString(AccountManager.getUserName() + "LastSync", lastSyncDate)
        if (savedDate == lastSyncDate) {
            this.forceSync = true
        }

        if (this.forceSync) {
            showProgress()
        }

        // Zeroing totalCount lets countPending recount the pending rows for this run.
        totalCount = 0
        doneCount = 0

        uploadLocalChanges()
    }

    // A new database folder has no data yet, so the next sync downloads everything again
    fun clearSyncState() {
        SupermarketApp.prefs.edit().remove(AccountManager.getUserName() + "LastSync").apply()
    }

    /**
     * Requires a stored activity, so start must have received a non-null one at least once. The UI
     * callback does nothing; the next step is driven by the network responses.
     */
    fun uploadLocalChanges() {
        val rows = ArrayList<JSONObject>()
        rows.clear()
        BackgroundThenUi(
            activity!!,
            heavyWork = { uploadPendingRows(rows) },
            finishWork = { emptyResult() }
        )
    }

    /**
     * Scans each table for rows whose sent flag is 0 and builds one JSON object per row. At 30
     * rows it posts the batch and stops scanning. If it finds no rows at all it moves on to the
     * download; if it finds fewer than 30 it posts them.
     */
    private fun uploadPendingRows(rows: ArrayList<JSONObject>) {
        // Counting first lets the following empty showMessage refresh the percentage against the
        // current total.
        countPending()
        showMessage()

        val photoDir = SupermarketApp.imageDir
        var limitReached = false

        for (tableName in DatabaseSetup.tableNames()) {
            if (limitReached) break

            val cursor = SupermarketApp.database.rawQuery(
                "SELECT * FROM $tableName WHERE ${ProductDao.sendToServerColumn} = 0",
                null
            )
            val columns = cursor.columnNames

            while (cursor.moveToNext()) {
                if (limitReached) {
                    cursor.close()
                    break
                }

                val json = JSONObject()
                json.put("table", tableName)

                for (column in columns) {
                    // The id, the must-update key and the sent flag itself are left out of the
                    // payload.
                    if (column == "id" || column == TableSchema.getMustUpdateKeyName()
                        || column == ProductDao.sendToServerColumn
                    ) continue
                    // Tabs, carriage returns and newlines become two-character backslash
                    // sequences; e.g. a value with a line break between "a" and "b" is sent as a,
                    // backslash, n, b.
                    json.put(
                        column,
                        Extensions.getCursorString(cursor, column)
                            .replace("\t", "\\t")
                            .replace("\r", "\\r")
                            .replace("\n", "\\n")
                    )
                }

                if (Extensions.getCursorInt(cursor, ProductDao.sendToServerColumn) == 0) {
                    // The second result column is taken as the row's local id, so each table must
                    // keep that column in position 1. The photo file name is the table name, "_",
                    // the id and ".jpg", e.g. product_12.jpg.
                    val localIdColumn = columns[1]
                    val localId = Extensions.getCursorLong(cursor, localIdColumn)
                    val photoPath = photoDir + tableName + "_" + localId + ".jpg"
                    val photoFile = File(photoPath)
                    if (photoFile.exists()) {
                        val bitmap = BitmapFactory.decodeFile(photoFile.absolutePath)
                        if (bitmap != null) {
                            // A photo that decodes is sent as base64 JPEG at quality 80 under
                            // "img"; a file that fails to decode is left out.
                            json.put(
                                "img",
                                "" + AppUtils.encodeBitmapBase64(bitmap, Bitmap.CompressFormat.JPEG, 80)
                            )
                        }
                    }
                }

                rows.add(json)

                // A full batch stops all scanning; the remaining rows are picked up by the next
                // upload pass once the server answers.
                if (rows.size >= batchSize) {
                    uploadRows(rows)
                    limitReached = true
                    cursor.close()
                    break
                }
            }
            cursor.close()
        }

        // When the limit was reached the batch is already posted, so nothing else happens here.
        if (!limitReached) {
            if (rows.size == 0) {
                startDownload()
            } else {
                uploadRows(rows)
            }
        }
    }

    private fun emptyResult() {}

    /**
     * Updates the dialog title and the activity's status strip; any exception is swallowed. With
     * totalCount 0 the float division gives NaN (converted to 0) or infinity (clamped to 100).
     */
    fun showMessage(
        message: String? = null,
        status: String? = null,
        animate: Boolean = false
    ) {
        try {
            val act = activity ?: return
            // Report screens get no progress updates at all.
            if (act is ActivityReportRoot) return

            // e.g. 10 done of 40 gives 25; the clamp caps overshoot at 100.
            var progress = (100 * (doneCount.toFloat() / totalCount)).toInt()
            if (progress > 100) progress = 100

            act.runOnUiThread {
                updateProgressView(progress, message)
            }

            if (message != null) {
                // Show status text
                if (act is BaseDrawerActivity && act !is ActivityCounter) {
                    act.runOnUiThread {
                        showStatusHtml(act, message)
                    }
                }
                // Animate if requested
                if (animate && act is BaseDrawerActivity && act !is ActivityCounter) {
                    // The end-of-sync animation starts after a two-second delay and keeps its
                    // final state.
                    val anim = AnimationUtils.loadAnimation(act, R.anim.image_text_animator)
                    anim.startOffset = 2000L
                    anim.fillAfter = true
                    activity!!.runOnUiThread { animateStatus(anim) }
                }
            } else {
                // Update progress percentage
                if (act is BaseDrawerActivity && act !is ActivityCounter) {
                    act.runOnUiThread {
                        updateProgressPercent(progress)
                    }
                }
            }
        } catch (ex: Exception) {}
    }

    /**
     * Does nothing when the activity has no extra layout; otherwise it makes the strip visible and
     * renders the message as HTML.
     */
    private fun showStatusHtml(act: BaseDrawerActivity, message: String) {
        val layout = act.lytExtra ?: return
        layout.visibility = View.VISIBLE
        act.txtScynDesc.setText(Html.fromHtml(message))
        act.txtScynDesc.invalidate()
    }

    private fun animateStatus(anim: android.view.animation.Animation) {
        val act = activity as BaseDrawerActivity
        val layout = act.lytExtra ?: return
        layout.startAnimation(anim)
    }

    /**
     * Clears any earlier end animation so the strip stays visible. With nothing counted it shows
     * "..." instead of a percentage.
     */
    private fun updateProgressPercent(progress: Int) {
        val act = activity as BaseDrawerActivity
        val layout = act.lytExtra ?: return
        layout.clearAnimation()
        if (totalCount != 0) {
            layout.visibility = View.VISIBLE
            val text = Html.fromHtml(
                act.getString(R.string.sync_progress) + " " + progress +
                        AppUtils.wrapSmallFont(" % ")
            )
            act.txtScynDesc.setCurrentText(text)
            act.txtScynDesc.invalidate()
        } else {
            act.txtScynDesc.setText("...")
        }
    }

    /**
     * The dialog title shows the percentage, and a given message replaces it; nothing changes
     * until the dialog has bound titleText.
     */
    private fun updateProgressView(progress: Int, message: String?) {
        val act = activity!!
        val text = Html.fromHtml(
            act.getString(R.string.sync_progress) + " " + progress +
                    AppUtils.wrapSmallFont(" % ")
        )
        if (titleText != null) titleText!!.text = text
        if (titleText != null && message != null && titleText != null) {
            titleText!!.text = message
        }
    }

    /**
     * Must run on the UI thread. It builds a non-cancelable dialog, binds the title and detail
     * views used by later updates, and skips show when the activity is finishing.
     */
    private fun showProgressDialog(group: ViewGroup) {
        val act = activity!!
        val dialog = Dialog(act)
        progressDialog = dialog

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(group)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // The transparent window background leaves only the inflated layout visible.
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        titleText = group.findViewById(R.id.sp_process_title)
        detailText = group.findViewById(R.id.sp_process_body)

        titleText!!.text = act.getString(R.string.loading)
        detailText?.text = act.getString(R.string.data_process)

        titleText!!.visibility = View.VISIBLE
        detailText?.visibility = View.VISIBLE

        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        window.setGravity(Gravity.CENTER)
        AppUtils.applyFontToViews(group)

        if (!act.isFinishing) {
            dialog.show()
        }
    }

    /**
     * checkResult returns true when the result is not an error code, so processing continues only
     * then; on false the callback has already been told.
     */
    private fun handleDownloadResponse(response: String) {
        android.util.Log.i("efswd3dd4545fg3efw", "recive = $response")
        android.util.Log.i("efswd3dd4545fg3efw", "part = $partIndex")

        val hasError = checkResult(response)
        if (!hasError) {
            syncing = false
            return
        }

        // "may_be_more_data" equal to 1 marks that another part follows.
        val json = AppUtils.parseJsonObject(response)
        val username = AppUtils.getOptString(json, "username")
        val serverDate = AppUtils.getOptString(json, "current_date")
        val hasMore = AppUtils.getOptInt(json, "may_be_more_data") == 1

        // Tables are written on a background thread, then onDownloadDone continues on the UI side.
        BackgroundThenUi(
            activity!!,
            heavyWork = { saveDownloadedData(username, json, hasMore, serverDate) },
            finishWork = { onDownloadDone(hasMore, json) }
        )
    }

    /**
     * Writes 24 arrays in a fixed order and reports steps 1 to 24 after each one. When the
     * response is for another user, nothing is written, but onDownloadDone still runs.
     */
    private fun saveDownloadedData(
        username: String,
        json: JSONObject,
        hasMore: Boolean,
        serverDate: String
    ) {
        val current = AccountManager
        if (current.getUserName() != username) return

        DatabaseSyncer.savePersons(Extensions.getJsonJA(json, "person"))
        setStep(1)
        DatabaseSyncer.saveProducts(Extensions.getJsonJA(json, "product"))
        setStep(2)
        DatabaseSyncer.saveBuySells(Extensions.getJsonJA(json, "buy_sell"))
        setStep(3)
        DatabaseSyncer.saveInOuts(Extensions.getJsonJA(json, "in_out"))
        setStep(4)
        DatabaseSyncer.savePayReceives(Extensions.getJsonJA(json, "pay_recive"))
        setStep(5)
        DatabaseSyncer.saveBackBuySells(Extensions.getJsonJA(json, "back_buy_sell"))
        setStep(6)
        DatabaseSyncer.saveCheques(Extensions.getJsonJA(json, "cheque"))
        setStep(7)
        DatabaseSyncer.saveCosts(Extensions.getJsonJA(json, "cost"))
        setStep(8)
        DatabaseSyncer.saveFundAccounts(Extensions.getJsonJA(json, "fund_acc"))
        setStep(9)
        DatabaseSyncer.saveDeposits(Extensions.getJsonJA(json, "deposit"))
        setStep(10)
        DatabaseSyncer.saveWithdrawals(Extensions.getJsonJA(json, "withdrawal"))
        setStep(11)
        DatabaseSyncer.saveSkus(Extensions.getJsonJA(json, "sku"))
        setStep(12)
        DatabaseSyncer.saveSkuValues(Extensions.getJsonJA(json, "sku_value"))
        setStep(13)
        DatabaseSyncer.saveSkuAttributes(Extensions.getJsonJA(json, "sku_attribute"))
        setStep(14)
        DatabaseSyncer.saveServices(Extensions.getJsonJA(json, "service"))
        setStep(15)
        DatabaseSyncer.saveInvoiceCosts(Extensions.getJsonJA(json, "invoice_cost"))
        setStep(16)
        DatabaseSyncer.saveStores(Extensions.getJsonJA(json, "store"))
        setStep(17)
        DatabaseSyncer.saveCostGroups(Extensions.getJsonJA(json, "cost_group"))
        setStep(18)
        DatabaseSyncer.saveProductCategories(Extensions.getJsonJA(json, "product_category"))
        setStep(19)
        DatabaseSyncer.savePreInvoices(Extensions.getJsonJA(json, "pre_invoice"))
        setStep(20)
        DatabaseSyncer.saveSettings(Extensions.getJsonJA(json, "setting"))
        setStep(21)
        DatabaseSyncer.saveOrders(Extensions.getJsonJA(json, "orderr"))
        setStep(22)
        DatabaseSyncer.saveYears(Extensions.getJsonJA(json, "year"))
        setStep(23)
        DatabaseSyncer.saveCatalogs(Extensions.getJsonJA(json, "catalog"))
        setStep(24)

        // Only the last part records the server's date, so a download interrupted between parts
        // starts again from the old date next time.
        if (!hasMore) {
            val sp = SupermarketApp
            sp.prefs.edit()
                .putString(current.getUserName() + "LastSync", serverDate)
                .apply()
            // The value is read back: if it equals the default date, schema updates are reverted;
            // otherwise they are applied.
            val lastSync = "" + sp.prefs
                .getString(current.getUserName() + "LastSync", lastSyncDate)
            if (lastSync == lastSyncDate) {
                TableSchema.revertUpdates()
            } else {
                TableSchema.applyUpdates()
            }
        }
    }

    /**
     * Another part resets the step text, bumps partIndex and requests again. Otherwise the run
     * ends and the callback gets hasAnyField evaluated on the last part's JSON.
     */
    private fun onDownloadDone(hasMore: Boolean, json: JSONObject) {
        if (hasMore) {
            setStep(0)
            partIndex++
            startDownload()
        } else {
            syncing = false
            finishCallback?.invoke(DatabaseSyncer.run { json.hasAnyField() })

            dismissProgress()

            val app = SupermarketApp
            showMessage(
                AppUtils.wrapGoldFont(app.context.getString(R.string.download_end)),
                AppUtils.wrapGoldFont(app.context.getString(R.string.result_ok)),
                true
            )
        }
    }

    /**
     * A transport failure ends the run with false, shows the Volley error if an activity is known,
     * and closes the dialog.
     */
    private fun onDownloadError(error: VolleyError) {
        syncing = false
        finishCallback?.invoke(false)
        if (activity != null) {
            AppUtils.showVolleyError(activity!!, error)
        }
        dismissProgress()
    }

    /**
     * Step 0 clears the text. Otherwise it shows step / table count, with the part prepended once
     * partIndex is above 0; e.g. part 2, step 5 of 24 tables shows "2 / 5 / 24".
     */
    fun setStep(step: Int) {
        val act = activity ?: return
        act.runOnUiThread {
            var text = ""
            val total = DatabaseSetup.tableNames().size
            if (step > 0) {
                text = "${act.getString(R.string.data_process)}\n$step / $total"
            }
            if (step > 0 && partIndex > 0) {
                text = "${act.getString(R.string.data_process)}\n$partIndex / $step / $total"
            }
            if (detailText != null) detailText!!.text = text
        }
    }

    /**
     * The layout is inflated on the calling thread and the dialog is built on the UI thread;
     * failures are swallowed.
     */
    fun showProgress() {
        try {
            val act = activity ?: return
            val group = act.layoutInflater
                .inflate(R.layout.sp_dialog_process, null) as ViewGroup
            act.runOnUiThread { showProgressDialog(group) }
        } catch (ex: Exception) {}
    }

    /**
     * The three error codes are handled the same way: the run ends, the callback gets false, a
     * user-not-found message is shown, the dialog closes and the method returns false. Any other
     * result, including none, returns true.
     */
    fun checkResult(string: String): Boolean {
        val json = AppUtils.parseJsonObject(string)
        val result = Extensions.getJsonString(json, "result")

        when (result) {
            "user_not_found" -> {
                syncing = false
                finishCallback?.invoke(false)
                showMessage(
                    AppUtils.wrapRedFont(activity!!.getString(R.string.user_not_found)),
                    AppUtils.wrapRedFont(activity!!.getString(R.string.result_fail)),
                    true
                )
                dismissProgress()
                return false
            }
            "error_token" -> {
                syncing = false
                finishCallback?.invoke(false)
                showMessage(
                    AppUtils.wrapRedFont(activity!!.getString(R.string.user_not_found)),
                    AppUtils.wrapRedFont(activity!!.getString(R.string.result_fail)),
                    true
                )
                dismissProgress()
                return false
            }
            "error_shop_code" -> {
                syncing = false
                finishCallback?.invoke(false)
                showMessage(
                    AppUtils.wrapRedFont(activity!!.getString(R.string.user_not_found)),
                    AppUtils.wrapRedFont(activity!!.getString(R.string.result_fail)),
                    true
                )
                dismissProgress()
                return false
            }
        }

        return true
    }

    /**
     * Dismiss errors are ignored.
     */
    fun dismissProgress() {
        progressDialog?.let {
            try {
                it.dismiss()
            } catch (ex: Exception) {}
        }
    }

    /**
     * Read by the download request's getParams when the request body is built, so it reflects
     * partIndex at that moment.
     */
    fun getPart(): Int {
        return partIndex
    }

    /**
     * Counts only while totalCount is 0, so each run counts once and later upload passes keep the
     * first total. e.g. 45 pending with batches of 30 and 15 brings doneCount to 45, which is
     * 100%.
     */
    fun countPending() {
        if (totalCount == 0) {
            for (tableName in DatabaseSetup.tableNames()) {
                val cursor = SupermarketApp.database.rawQuery(
                    "SELECT remove FROM  $tableName WHERE ${ProductDao.sendToServerColumn} = 0",
                    null
                )
                totalCount += cursor.count
                cursor.close()
            }
        }
    }

    fun isSyncing(): Boolean {
        return syncing
    }

    /**
     * Resets the counters, because download progress is shown through setStep instead. The stored
     * date is read once and captured by the request.
     */
    fun startDownload() {
        android.util.Log.i("efswd3dd4545fg3efw", "start recive")

        totalCount = 0
        doneCount = 0

        val app = SupermarketApp
        showMessage(
            app.context.getString(R.string.data_downloading),
            app.context.getString(R.string.sync)
        )
        syncing = true

        val lastSync = "" + app.prefs.getString(AccountManager.getUserName() + "LastSync", lastSyncDate)

        // Inner request class
        val request = object : JsonPostRequest(
            1,
            "https://www.shop-sync.example/app/supermarket/add_to_device.php",
            Response.Listener<String> { handleDownloadResponse(it) },
            Response.ErrorListener { onDownloadError(it) }
        ) {
            override fun getParams(): Map<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "add_date_to_device"
                params["lastSyncDate"] = lastSync
                params["username"] = AccountManager.getUserName()
                params["password"] = AccountManager.getPassword()
                params["part"] = "" + getPart()
                return params
            }
        }
        // Three-minute timeout, no retries and a backoff multiplier of 1.
        request.setRetryPolicy(DefaultRetryPolicy(180000, 0, 1.0f))
        app.addToRequestQueue(request, "")
    }

    /**
     * Writing the default date makes the next start force a full sync with the dialog.
     */
    fun saveLastSyncDate() {
        SupermarketApp.prefs.edit()
            .putString(AccountManager.getUserName() + "LastSync", lastSyncDate)
            .apply()
    }

    /**
     * The rows become a JSON array only when Volley asks for the parameters. Each upload pass
     * builds a new list, so batches do not share it.
     */
    fun uploadRows(rowArrays: ArrayList<JSONObject>) {
        val request = object : JsonPostRequest(
            1,
            "https://www.shop-sync.example/app/supermarket/add_to_server.php",

            Response.Listener<String> { handleServerResults(it) },
            Response.ErrorListener { onServerError(it) }
        ) {
            override fun getParams(): Map<String, String> {
                val params = AppUtils.buildRequestParams()
                params["action"] = "add_date_to_server"
                params["shop_code"] = AccountManager.getShopCode()
                params["username"] = AccountManager.getUserName()
                params["password"] = AccountManager.getPassword()
                params["data"] = JSONArray(rowArrays).toString()
                return params
            }
        }
        // One-minute timeout with a single retry.
        request.setRetryPolicy(DefaultRetryPolicy(60000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Expects an array of objects with table, local_id and result. Result 1 sets the sent flag,
     * result 0 keeps it at 0 and counts a failure, and any other value is ignored.
     */
    private fun handleServerResults(response: String) {
        if (!checkResult(response)) {
            syncing = false
            return
        }

        val resultArray = AppUtils.parseJsonArray(response)
        doneCount += resultArray.length()
        var failCount = 0

        for (index in 0 until resultArray.length()) {
            val row = resultArray.getJSONObject(index)
            val table = Extensions.getJsonString(row, "table")
            val localId = Extensions.getJsonLong(row, "local_id")
            val result = Extensions.getJsonInt(row, "result")

            // Rows naming an unknown table are skipped, so only listed table names reach the
            // UPDATE statement.
            if (table !in DatabaseSetup.tableNames()) continue

            when (result) {
                0 -> {
                    SupermarketApp.database.execSQL(
                        "UPDATE $table SET ${PersonDao.sendToServerColumn} = 0 " +
                                "WHERE ${table}_id = $localId"
                    )
                    failCount++
                }
                1 -> {
                    SupermarketApp.database.execSQL(
                        "UPDATE $table SET ${PersonDao.sendToServerColumn} = 1 " +
                                "WHERE ${table}_id = $localId"
                    )
                }
            }
        }

        // Uploading continues only when every row succeeded and the array was non-empty. Any
        // failure, or an empty array, ends the run with false and an upload error.
        if (failCount <= 0 && resultArray.length() != 0) {
            uploadLocalChanges()
        } else {
            syncing = false
            finishCallback?.invoke(false)
            showMessage(
                AppUtils.wrapRedFont(activity!!.getString(R.string.error_upload)),
                AppUtils.wrapRedFont(activity!!.getString(R.string.result_fail)),
                true
            )
            dismissProgress()
        }
    }

    /**
     * Same ending as a download transport error: the callback gets false, the error is shown if
     * possible and the dialog is closed.
     */
    private fun onServerError(error: VolleyError) {
        syncing = false
        finishCallback?.invoke(false)
        if (activity != null) {
            AppUtils.showVolleyError(activity!!, error)
        }
        dismissProgress()
    }
}
