/*
 * Re-registers the hourly version-check alarm after boot, since AlarmManager alarms are cleared
 * when the device restarts.
 */
package tools.notifection.version_check

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VersionStartAfterBoot : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            val alarm = VersionAlarm()
            alarm.scheduleChecks(context)
        }
    }
}
