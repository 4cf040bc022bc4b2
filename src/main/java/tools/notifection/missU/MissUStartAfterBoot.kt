/*
 * Re-arms MissUAlarm's daily alarm once boot completes, since AlarmManager alarms are cleared on
 * reboot; other actions do nothing.
 */
package tools.notifection.missU

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MissUStartAfterBoot : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            MissUAlarm().schedule(context)
        }
    }
}
