/*
 * A started, non-bindable service that has a SolbeRioReceiver schedule its alarm on each start,
 * using this service as the context.
 */
package tools.notifection.check_new_order

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.solberio.SolbeRioReceiver

class OrderService : Service() {

    private val alarm = SolbeRioReceiver()

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onStart(intent: Intent, startId: Int) {
        alarm.scheduleAlarm(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        alarm.scheduleAlarm(this)
        // START_STICKY lets the system recreate a killed service, which schedules again.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
