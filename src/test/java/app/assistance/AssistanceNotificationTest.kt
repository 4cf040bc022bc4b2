/*
 * Robolectric test that drives AssistanceNotification.updateNotification through three states of
 * one activity: no saved credentials, credentials saved, and the showAssistance preference off,
 * reading each result from the shadow NotificationManager.
 */
package app.assistance

import android.app.Activity
import android.app.NotificationManager
import app.account.AccountManager
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The shop assistant notification: shown to a logged-in user unless turned off, and taken away when turned off. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AssistanceNotificationTest {
    @Test
    fun itShowsForALoggedInUserUntilTurnedOff() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val notes = shadowOf(activity.getSystemService(NotificationManager::class.java))
        AssistanceNotification.updateNotification(activity)
        // With no user name or password saved, nothing is posted.
        assertEquals(0, notes.size())

        AccountManager.setUserName("shop1"); AccountManager.setPassword("pass1")
        AssistanceNotification.updateNotification(activity)
        val shown = notes.getNotification(52640)
        assertEquals("Assistance", shown.channelId)
        // The notification must be ongoing, so the user cannot swipe it away.
        assertTrue(shown.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        // Turning the preference off and updating again must cancel the notification already
        // posted, not just skip posting.
        SupermarketApp.prefs.edit().putBoolean("showAssistance", false).apply()
        AssistanceNotification.updateNotification(activity)
        assertEquals(0, notes.size())
    }
}
