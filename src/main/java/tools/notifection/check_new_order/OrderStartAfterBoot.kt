/*
 * Re-arms the SolbeRioReceiver alarm after boot, since AlarmManager alarms are cleared on reboot;
 * broadcasts with any other action are ignored.
 */
package tools.notifection.check_new_order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.solberio.SolbeRioReceiver

class OrderStartAfterBoot : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            SolbeRioReceiver().scheduleAlarm(context)
        }
    }
}
