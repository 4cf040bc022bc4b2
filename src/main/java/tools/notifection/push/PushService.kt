/*
 * A started, non-bindable service that arms PushAlarm's one-minute repeating broadcast on each
 * start; START_STICKY lets the system recreate it after killing it.
 */
package tools.notifection.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PushService : Service() {

    private val alarm = PushAlarm()

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onStart(intent: Intent, startId: Int) {
        alarm.schedule(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        alarm.schedule(this)
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
