/*
 * Re-arms PushAlarm's one-minute alarm once boot completes, as AlarmManager alarms are cleared on
 * reboot; other actions do nothing.
 */
package tools.notifection.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PushStartAfterBoot : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            PushAlarm().schedule(context)
        }
    }
}
