package tools.notifection.missU

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils

class MissUAlarm : BroadcastReceiver() {

    //به هر یک ساعت
    private val WAKE_UP_INTERVAL = 1000 * 60 * 60

    fun schedule(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, MissUAlarm::class.java)
        // Same PendingIntent on every call, so rescheduling replaces the alarm. The interval is
        // 3,600,000 ms × 24 = 86,400,000 ms, one day, still within Int range before toLong.
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // هر یک روز یه بار
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (WAKE_UP_INTERVAL * 24).toLong(), pi)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Supermarket:2"
        )
        // The lock is capped at one hour if release is never reached.
        wakeLock.acquire(WAKE_UP_INTERVAL.toLong())
        sendInactivityReminder(context)
        wakeLock.release()
    }

    companion object {

        private const val seccondDay  = 86400000L
        /**
         * 7 × 86,400,000 = 604,800,000 ms.
         */
        private const val WEEK_INTERVAL = seccondDay * 7L

        //اگر بیش از یک هفته بود که کاربر وارد برنامه نشده بود به او نوتیف بزن که برگرد
        fun sendInactivityReminder(context: Context?) {
            try {
                val currentTime = System.currentTimeMillis()
                val lastAppOpen = SupermarketApp.prefs.getLong("lastAppOpen", 0L)
                val lastMissUAlert = SupermarketApp.prefs.getLong("lastMissUAlert", 0L)
                val activity = Intent(context, ActivitySplash::class.java)
                //بیش از یک هفته گذشته باشه که برای کسایی که بیش از یک هفته هست وارد برنامه نشدند ارسال شود
                if (currentTime - lastMissUAlert > WEEK_INTERVAL && lastAppOpen > 0L && currentTime - lastAppOpen > WEEK_INTERVAL) {
                    // Shows only when the last reminder and the last app open are both over a week
                    // old. A lastAppOpen of 0 never shows; a lastMissUAlert of 0 passes.
                    AppUtils.showNotification(
                        context!!,
                        activity,
                        "وقت حسابه!!",
                        "حساب\u200cهای هفته گذشته رو وارد برنامه کن تا یادت نرفته!!",
                        "aval",
                        "Reminder"
                    )
                    // Although the alarm fires daily, this stamp keeps reminders at least a week
                    // apart.
                    SupermarketApp.prefs.edit().putLong("lastMissUAlert", currentTime).apply()
                }
            } catch (e: Exception) {
                // Failures are ignored.
            }
        }
    }
}
