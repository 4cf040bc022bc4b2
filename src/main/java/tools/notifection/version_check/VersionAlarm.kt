/*
 * Runs a repeating version check and shows an update notification when the server announces a new
 * release. scheduleChecks registers an hourly RTC_WAKEUP alarm that broadcasts back to this
 * receiver. Each broadcast takes a partial wake lock and calls checkVersion, which queues a POST
 * request whose listeners parse the reply in handleResponse and release the lock. cancel must
 * rebuild the same PendingIntent (this component, request code 0) for AlarmManager to match it.
 * State between runs lives in SupermarketApp.prefs under lastAppVersion and lastCheckVersionId.
 */
package tools.notifection.version_check

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONObject
import tools.AppUtils

class VersionAlarm : BroadcastReceiver() {

    /**
     * 3,600,000 ms. Serves both as the alarm period and as the wake lock timeout, so a lock the
     * listeners never release still expires within one interval.
     */
    private val intervalMillis = 1000 * 60 * 60 // one hour

    fun scheduleChecks(context: Context) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, VersionAlarm::class.java)
        // Because the PendingIntent uses the same intent and request code each time, calling
        // scheduleChecks again replaces the existing alarm instead of adding a second one.
        val pII = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // The first trigger time is now, so a check fires at once when scheduled and then about
        // hourly.
        alarms.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            intervalMillis.toLong(), pII
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val tag = "Supermarket:3244fr"
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
        // The timed acquire caps the lock at one interval; checkVersion's listeners usually
        // release it sooner.
        wl.acquire(intervalMillis.toLong())
        checkVersion(context, wl)
    }

    companion object VersionChecker {

        /** Removes the repeating alarm that schedule set (same intent and request code). */
        fun cancel(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, VersionAlarm::class.java)
            val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
            alarmManager.cancel(pi)
        }
        /**
         * Replies shorter than 2 characters are ignored. A missing key or wrong type throws inside
         * the try, so nothing after the failing read runs. lastAppVersion is stored whatever the
         * status. A notification is shown only when status is true and id differs from the stored
         * id, and that id is then saved. Example: stored 0, reply id 5 shows the notification and
         * stores 5; the next hourly reply with id 5 is skipped.
         */
        private fun handleResponse(context: Context, response: String) {
            if (response.length < 2) return

            try {
                val jObject = JSONObject(response)

                val id = jObject.getInt("id")
                val status = jObject.getBoolean("status")
                val sp = jObject.getString("title_first")
                val title = jObject.getString("title")
                val description = jObject.getString("description")
                val link = jObject.getString("link")
                val app = SupermarketApp
                val currentApkVersion: Int = jObject.getInt("current_version")
                app.prefs.edit().putInt("lastAppVersion", currentApkVersion).apply()

                if (status) {
                    val lastCheck = app.prefs.getInt("lastCheckVersionId", 0)
                    if (lastCheck != id) {
                        // Opens the market details page for this app's own package.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${context.packageName}"))
                        AppUtils.showNotification(app.context, intent, title, description, sp, "r4e334er")
                        app.prefs.edit().putInt("lastCheckVersionId", id).apply()
                    }
                }
            } catch (e: Exception) {
                Log.e("VersionAlarm", "Could not read version check response", e)
            }
        }

        private fun handleError(volleyError: VolleyError) {
        }

        /**
         * Sends form parameters from AppUtils.buildRequestParams, plus action=check_version.
         */
        private class VersionRequest(url: String?, listener: Response.Listener<String>?, errorListener: Response.ErrorListener?) : JsonPostRequest(Request.Method.POST, url, listener, errorListener) {
            override fun getParams(): MutableMap<String, String> {
                val map = AppUtils.buildRequestParams()
                map["action"] = "check_version"

                return map
            }
        }

        /**
         * wl is optional; without it, nothing is released. Each listener releases only if the lock
         * is still held, because the timed acquire may already have expired, and releasing an
         * unheld lock throws.
         */
        fun checkVersion(context: Context, wl: PowerManager.WakeLock? = null) {
            Log.i("fwe43f3fg65y5t6v3w2", "checkVersion")
            try {
                val request = VersionRequest(
                    "http://api.example/app/supermarket/push.php/",
                    Response.Listener { response: String ->
                        handleResponse(context, response)
                        if (wl != null && wl.isHeld) wl.release()
                    },
                    Response.ErrorListener { error ->
                        handleError(error)
                        if (wl != null && wl.isHeld) wl.release()
                    }
                )

                // Timeout 35 s, one retry. Volley adds timeout × multiplier before retrying, so
                // the retry waits 70 s, at most 105 s in all, well inside the one-hour lock.
                request.setRetryPolicy(
                    DefaultRetryPolicy(
                        35000,
                        1,
                        1.0f
                    )
                )
                SupermarketApp.addToRequestQueue(request, "")
            } catch (e: Exception) {
            }
        }


    }
}
