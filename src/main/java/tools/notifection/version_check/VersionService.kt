/*
 * A sticky service that schedules the hourly version-check alarm each time it is started; it
 * refuses binding.
 */
package tools.notifection.version_check

import android.app.Service
import android.content.Intent
import android.os.IBinder

class VersionService : Service() {

    private val alarm = VersionAlarm()

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStart(intent: Intent, startId: Int) {
        alarm.scheduleChecks(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        alarm.scheduleChecks(this)
        // START_STICKY lets the system restart the service after killing it, which schedules the
        // alarm again.
        return START_STICKY
    }
}
