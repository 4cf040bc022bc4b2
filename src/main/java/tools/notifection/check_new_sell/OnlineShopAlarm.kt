/*
 * Polls the shop server about once a minute for new online sales and notifies when the reported
 * pay_id differs from the one stored under lastCheckOnlineShopId. schedule arms a repeating
 * broadcast back to this receiver. onReceive takes a partial wake lock, starts checkOnlineSells
 * and parks the lock in a companion slot that the Volley listeners release. cancel rebuilds
 * schedule's intent and request code so that its PendingIntent matches.
 */
package tools.notifection.check_new_sell

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import network.JsonPostRequest
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONException
import org.json.JSONObject
import tools.AppUtils
import tools.activity.onlineshop.ActivityOnlineSellList

class OnlineShopAlarm : BroadcastReceiver() {

    /**
     * Milliseconds; serves as both the alarm period and the wake lock timeout, so an unreleased
     * lock ends after 60 s.
     */
    private val WAKE_UP_INTERVAL = 60000L

    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, OnlineShopAlarm::class.java)
        // The first trigger is now; rescheduling with this same PendingIntent replaces the alarm
        // rather than adding one.
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // هر 60 ثانیه
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), WAKE_UP_INTERVAL, pi)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Supermarket:1"
        )
        wakeLock.acquire(WAKE_UP_INTERVAL)
        Log.i("fwe43f3fgv3w2", "SolbeRio")
        checkOnlineSells(context)
        // Parked after the request is queued. Only one lock is tracked, so a newer alarm drops the
        // reference to an older one, which then ends by its timeout.
        heldWakeLock = wakeLock
    }

    companion object {

        private var heldWakeLock: PowerManager.WakeLock? = null

        private fun releaseWakeLock() {
            heldWakeLock?.let { if (it.isHeld) it.release() }
            heldWakeLock = null
        }

        /** Removes the repeating alarm that schedule set (same intent and request code). */
        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, OnlineShopAlarm::class.java)
            val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            alarmManager.cancel(pi)
        }

        /**
         * Can run without an alarm; then no lock is parked, and the listeners release only what an
         * earlier alarm left in the slot.
         */
        fun checkOnlineSells(context: Context) {
            Log.i("fweqfwefg2323", "onlineShopAlarm start ")
            try {
                // Captured once: sent as last_id_check and compared against the reply, with no
                // fresh read inside the listener.
                val lastCheckId = SupermarketApp.prefs.getLong("lastCheckOnlineShopId", 0L)
                val onSuccess = Response.Listener<String> { msg ->
                    releaseWakeLock()
                    // Replies under 2 characters, or replies that are not valid JSON, end here and
                    // leave the stored id as it was.
                    if (msg.length < 2) return@Listener
                    val orderId: Long
                    val obj = try { JSONObject(msg) } catch (e: JSONException) { return@Listener }
                    val count = AppUtils.getOptInt(obj, "count")
                    orderId = AppUtils.getOptLong(obj, "pay_id")
                    val activity: Intent?
                    val msgBody: String
                    // Example: stored 40, reply pay_id 41 with count 3 puts 3 in place of #; a
                    // later reply with 41 again shows nothing.
                    if (lastCheckId != orderId) {
                        if (count == 1) {
                            msgBody = "# فروش جدید ثبت شده است. برای مشاهده کلیک کنید.".replace("#", "یک", false)
                            activity = Intent(context, ActivityOnlineSellList::class.java)
                        } else if (count > 1) {
                            msgBody = "# فروش جدید ثبت شده است. برای مشاهده کلیک کنید.".replace("#", "$count", false)
                            activity = Intent(context, ActivityOnlineSellList::class.java)
                        } else {
                            // A count of 0 or less leaves activity null, so nothing is shown.
                            msgBody = "# فروش جدید ثبت شده است. برای مشاهده کلیک کنید."
                            activity = null
                        }
                        if (activity != null) {
                            AppUtils.showNotification(context, activity, "فروش جدید", msgBody, "فروش جدید", "Check New Order")
                        }
                    }
                    // Saved even when nothing was shown, so the same pay_id is not reported on the
                    // next poll.
                    SupermarketApp.prefs.edit().putLong("lastCheckOnlineShopId", orderId).apply()
                }
                val onFail = Response.ErrorListener { volleyError ->
                    releaseWakeLock()
                    // Errors are ignored.
                }
                val request = OnlineShopRequest("https://www.vendor.example/app/supermarket/push.php", lastCheckId, onSuccess, onFail)
                // A 35 s timeout and one retry, whose timeout grows to 35000 + 35000 = 70000 ms at
                // multiplier 1.0.
                request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
                SupermarketApp.addToRequestQueue(request, "")
            } catch (e: Exception) {
                Log.i("fweqfwefg2323", "e = " + e.message)
            }
        }

        class OnlineShopRequest(address: String, private val lastId: Long, lis: Response.Listener<String>, listener: Response.ErrorListener) : JsonPostRequest(1, address, lis, listener) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = AppUtils.buildRequestParams()
                params["action"] = "check_new_sell"
                params["last_id_check"] = "$lastId"
                return params
            }
        }

    }

}
