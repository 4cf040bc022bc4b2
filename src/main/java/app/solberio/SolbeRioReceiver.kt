/*
 * Polls a server for new orders on a repeating alarm and posts a notification when a new one
 * arrives. scheduleAlarm registers a wake-up alarm that fires this receiver about once a minute.
 * onReceive holds a partial wake lock and calls checkOrders, which queues a Volley POST carrying
 * the last seen order id. handleResponse compares the returned order id with that stored id and
 * notifies when they differ and the count is positive. It then saves the returned id in
 * preferences for the next poll.
 */
package app.solberio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.order.ActivityOrderList
import network.JsonPostRequest
import org.json.JSONException
import org.json.JSONObject
import tools.AppUtils

class SolbeRioReceiver : BroadcastReceiver() {

    /**
     * Serves both as the alarm repeat interval and as the wake lock timeout.
     */
    private val intervalMillis = 60000L

    fun scheduleAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, SolbeRioReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // The first broadcast is due at once. RTC_WAKEUP wakes the device, and on newer Android
        // versions repeating alarms are inexact, so the gap can exceed one minute.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalMillis, pendingIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Supermarket:1")
        // The timeout releases the lock by itself if neither listener ever runs.
        wakeLock.acquire(intervalMillis)
        Log.i("fwe43f3fgv3w2", "SolbeRio")
        // checkOrders only queues the request; the listeners release the lock when it ends.
        checkOrders(context, wakeLock)
    }

    companion object {
        /** Removes the repeating alarm that scheduleAlarm set (same intent and request code). */
        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, SolbeRioReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            alarmManager.cancel(pendingIntent)
        }

        fun checkOrders(context: Context, wakeLock: PowerManager.WakeLock? = null) {
            Log.i("fweqfwefgss2323", "SolbeRio start ")
            // The catch covers only building and queueing the request; the listeners run later,
            // outside it.
            try {
                // The id is read once here, so the request parameters and handleResponse both see
                // the value as it was when this poll started.
                val lastCheckOrderId = SupermarketApp.prefs.getLong("lastCheckOrderId", 0)

                val postRequest = object : JsonPostRequest(
                    Request.Method.POST,
                    "http://www.shop-app.example/app/supermarket/push.php",
                    Response.Listener<String> { response ->

                        handleResponse(lastCheckOrderId, context, response)
                        // isHeld is checked because the lock may already have timed out, and
                        // releasing a lock that is not held throws.
                        if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
                    },

                    Response.ErrorListener { error ->
                        ignoreError(error)
                        // The error is dropped and lastCheckOrderId is not written, so the next
                        // poll sends the same id again.
                        if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
                    }
                ) {
                    override fun getParams(): MutableMap<String, String> {
                        val params = AppUtils.buildRequestParams()
                        params["action"] = "check_new_order"
                        params["last_id_check"] = "" + lastCheckOrderId
                        return params
                    }
                }

                // Sets a 35 s timeout with one retry; with multiplier 1.0, Volley raises the
                // retry's timeout to 70 s.
                postRequest.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
                SupermarketApp.addToRequestQueue(postRequest, "")

            } catch (e: Exception) {
                Log.i("fweqfwefgss2323", "e = " + e.message)
            }
        }

        private fun handleResponse(lastCheckOrderId: Long, context: Context, response: String) {
            Log.i("fweqfwefgss2323", "string = $response")
            var intent: Intent?
            var message = "# سفارش جدید ثبت شده است. برای مشاهده کلیک کنید."
            var orderId = 0L

            Log.i("fweqfwefgss2323", "lastCheckOrderId = $lastCheckOrderId")

            // Empty or one-character replies end here without changing the stored id, and so do
            // replies that are not a JSON object.
            if (response.length < 2)
                return

            val json = try {
                JSONObject(response)
            } catch (e: JSONException) {
                Log.i("fweqfwefgss2323", "e = " + e.message)
                return
            }
            val count = AppUtils.getOptInt(json, "count")
            orderId = AppUtils.getOptLong(json, "orderr_id")

            // Example: with a stored id of 40, a reply with orderr_id 42 and count 3 puts 3 in
            // place of the hash and shows a notification. A count of 0 shows none, and a reply
            // that repeats id 40 shows nothing.
            if (lastCheckOrderId != orderId) {

                if (count == 1) {
                    intent = Intent(context, ActivityOrderList::class.java)
                    message = message.replace("#", "یک")
                } else if (count > 1) {
                    intent = Intent(context, ActivityOrderList::class.java)
                    message = message.replace("#", "$count")
                } else {
                    intent = null
                }

                if (intent != null)
                    AppUtils.showNotification(context, intent, "سفارش جدید", message, "سفارش جدید", "Check New Order")
            }

            // The id is saved whether or not a notification was shown, so the same order id never
            // triggers two notifications in a row.
            SupermarketApp.prefs.edit().putLong("lastCheckOrderId", orderId).apply()
        }

        private fun ignoreError(error: VolleyError) {
            // خطا نادیده گرفته می‌شود
        }
    }
}
