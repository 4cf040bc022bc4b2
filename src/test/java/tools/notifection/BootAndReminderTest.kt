/*
 * Checks the app's background schedule. A boot broadcast must re-register four repeating alarms,
 * read back from the shadow AlarmManager. The stay-away reminder must post a notification after
 * eight days without opening the app, not after three, and not a second time. The four alarm
 * services must ask to be restarted. The last-open time is planted in SupermarketApp.prefs, and
 * notifications are read from the shadow NotificationManager.
 */
package tools.notifection

import android.app.AlarmManager
import android.app.Service
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.notifection.check_new_order.OrderService
import tools.notifection.missU.MissUAlarm
import tools.notifection.missU.MissUService
import tools.notifection.push.PushService
import tools.notifection.version_check.VersionService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BootAndReminderTest {
    /**
     * A getter, so each use reads the current test application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun afterABootTheOrderPushVersionAndReminderAlarmsAreSetAgain() {
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Each alarm's PendingIntent is unwrapped to its saved Intent and keyed by receiver class.
        // Two alarms for the same receiver would collapse into one map entry.
        val byReceiver = alarms.associate { shadowOf(it.operation).savedIntent.component!!.className to it.interval }
        // Intervals are in ms: 60 000 is a minute, 3 600 000 an hour and 86 400 000 a day.
        assertEquals(mapOf("app.solberio.SolbeRioReceiver" to 60_000L, "tools.notifection.push.PushAlarm" to 60_000L,
            "tools.notifection.version_check.VersionAlarm" to 3_600_000L, "tools.notifection.missU.MissUAlarm" to 86_400_000L), byReceiver)
    }

    @Test
    fun theReminderComesAfterAWeekAwayAndAtMostOnceAWeek() {
        val notes = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val day = 86_400_000L
        // Last opened three days ago: the alarm posts nothing.
        SupermarketApp.prefs.edit().putLong("lastAppOpen", System.currentTimeMillis() - 3 * day).apply()
        MissUAlarm().onReceive(ctx, Intent())
        assertEquals(0, notes.size())

        // Eight days ago: one notification is posted on the Reminder channel.
        SupermarketApp.prefs.edit().putLong("lastAppOpen", System.currentTimeMillis() - 8 * day).apply()
        MissUAlarm().onReceive(ctx, Intent())
        assertEquals("Reminder", notes.allNotifications.single().channelId)

        // After clearing, another run with the same lastAppOpen posts nothing, so the same absence
        // is not told twice.
        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        MissUAlarm().onReceive(ctx, Intent())
        assertEquals(0, notes.size())
    }

    @Test
    fun theAlarmServicesRestartedBySystemWithoutAnIntentKeepRunning() {
        val services: List<Service> = listOf(Robolectric.buildService(OrderService::class.java).create().get(), Robolectric.buildService(PushService::class.java).create().get(),
            Robolectric.buildService(VersionService::class.java).create().get(), Robolectric.buildService(MissUService::class.java).create().get())
        // A null Intent is what a sticky service gets when the system restarts it. Each of the
        // four services has to answer START_STICKY; startId is 2.
        assertEquals(List(4) { Service.START_STICKY }, services.map { it.onStartCommand(null, 0, 2) })
    }
}
