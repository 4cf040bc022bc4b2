/*
 * Polls the server about once a minute for an announcement and shows it as a notification when its
 * id differs from lastPushId in prefs. onReceive takes a partial wake lock and passes it into
 * fetchPushes, whose Volley listeners release it after handling the reply or error. The public
 * fetchPushes overload sends the same request with no lock.
 */
package tools.notifection.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.SupermarketApp
import premium.PremiumManager
import tools.AppUtils

class PushAlarm : BroadcastReceiver() {

    /**
     * Milliseconds, an Int converted to Long; serves as both the alarm period and the wake lock
     * timeout.
     */
    private val WAKE_UP_INTERVAL = 60000

    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, PushAlarm::class.java)
        // Request code 0 and this intent must match cancel's; rescheduling with the same
        // PendingIntent replaces the alarm.
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // هر 60 ثانیه
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), WAKE_UP_INTERVAL.toLong(), pi)
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("wqefrdqf3f3", "PushAlarm")
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Supermarket:3"
        )
        // The 60 s timeout ends the lock even if no listener ever runs.
        wakeLock.acquire(WAKE_UP_INTERVAL.toLong())
        fetchPushes(context, wakeLock)
    }

    companion object {

        /** Removes the repeating alarm that schedule set (same intent and request code). */
        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, PushAlarm::class.java)
            val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            alarmManager.cancel(pi)
        }

        fun fetchPushes(context: Context) {
            fetchPushes(context, null)
        }

        private fun fetchPushes(context: Context, wakeLock: PowerManager.WakeLock?) {
            Log.i("fweqfwefg2323", "PushAlarm start ")

            // Each listener releases the lock only after handling, so the device stays awake while
            // the reply is processed.
            val onSuccess = Response.Listener<String> { msg -> handlePushResponse(context, msg); releaseLock(wakeLock) }
            val onFail = Response.ErrorListener { error -> onPushError(error); releaseLock(wakeLock) }
            val request = PushRequest("https://www.vendor.example/app/supermarket/push.php", onSuccess, onFail)
            // A 35 s timeout and one retry, whose timeout grows to 70000 ms at multiplier 1.0.
            request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
            SupermarketApp.addToRequestQueue(request, "")
        }

        private fun handlePushResponse(context: Context, msg: String) {
            try {
                if (msg.length < 2) return
                val obj = AppUtils.parseJsonObjectSafe(msg)

                // All five fields are read before the status check; a missing one throws, is
                // logged below and leaves lastPushId unchanged.
                val id = obj.getInt("id")
                val status = obj.getBoolean("status")
                val title_first = obj.getString("title_first")
                val title = obj.getString("title")
                val description = obj.getString("description")
                val link = AppUtils.getOptString(obj, "link")

                // A disabled announcement is skipped without recording its id, so it is shown if
                // it is sent again with status true.
                if (!status) return

                val sups = SupermarketApp
                val lastPushId = sups.prefs.getInt("lastPushId", 0)

                if (lastPushId != id) {
                    val activity: Intent
                    if (link.length > 1) {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        activity = browserIntent
                    } else {
                        val link = "market://details?id=" + sups.context.packageName
                        val bazaar = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        activity = bazaar
                    }
                    AppUtils.showNotification(context, activity, title, description, title_first, "اطلاعیه\u200cها")
                    // Recorded only after showing, so a repeated id is not shown twice in a row,
                    // and it is sent back as last_push_id.
                    sups.prefs.edit().putInt("lastPushId", id).apply()
                }
            } catch (e: Exception) {
                Log.i("wqefrdqf3f3", "Exception = $e")
            }
        }

        private fun releaseLock(wakeLock: PowerManager.WakeLock?) {
            // The lock is null for the public overload; the isHeld check skips a lock that its
            // timeout already released.
            if (wakeLock != null && wakeLock.isHeld) wakeLock.release()
        }

        private fun onPushError(volleyError: VolleyError) {
            Log.i("fwe43f3fgv3w2", "volleyError = " + volleyError.message)
        }

        class PushRequest(address: String, lis: Response.Listener<String>, listener: Response.ErrorListener) : JsonPostRequest(1, address, lis, listener) {
            override fun getParams(): MutableMap<String, String> {
                val params: MutableMap<String, String> = AppUtils.buildRequestParams()
                params["action"] = "push"
                // String concatenation turns a null plan name into the text null.
                params["sku"] = "" + PremiumManager.getPlanName()
                params["last_push_id"] = "" + SupermarketApp.prefs.getInt("lastPushId", 0)
                return params
            }
        }
    }
}
