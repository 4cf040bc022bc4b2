/*
 * Runs the push-notice alarm and the version-check alarm against a fresh StubServer for each test,
 * reached through the server_base system property, and checks what they post. Each alarm works in
 * the background, so the test polls the value the alarm writes to SupermarketApp.prefs. A plain
 * two-second wait then shows that a second run posts nothing. The version test raises the server's
 * seeded version_name so that a newer version appears.
 */
package tools.notifection

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import ir.zallemex.supermarket.SupermarketApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import tools.notifection.push.PushAlarm
import tools.notifection.version_check.VersionAlarm
import java.nio.file.Files

/** The push and version-check alarms fetch the server's notices and show each one once. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerNoticeAlarmsTest {
    private lateinit var server: StubServer
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val notes get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    /**
     * The server is made before each test, and the property is pointed at its port before any
     * alarm runs.
     */
    @Before fun startServer() {
        server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
    }

    @After fun stopServer() { server.stop(); System.clearProperty("server_base") }

    /**
     * Polls every 20 ms while draining the main looper, and does not fail on timeout.
     */
    private fun waitFor(ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun aPushNoticeFromTheServerIsShownOnce() {
        PushAlarm().onReceive(ctx, Intent())
        // The server's notice has id 1; once lastPushId is 1, a notification with the expected
        // title must be showing.
        waitFor { SupermarketApp.prefs.getInt("lastPushId", 0) == 1 }
        assertEquals("راهنما", notes.allNotifications.single().extras.getString("android.title"))

        ctx.getSystemService(NotificationManager::class.java).cancelAll()
        PushAlarm().onReceive(ctx, Intent())
        // A second run sees the same id 1, and after 2 s nothing new has been posted.
        waitFor(2_000) { false }
        assertEquals(0, notes.size())
    }

    @Test
    fun aNewerVersionOnTheServerIsAnnouncedOnceAndTheSameVersionIsNot() {
        VersionAlarm().onReceive(ctx, Intent())
        // The first run stores the server's version as lastAppVersion 1 and announces nothing.
        waitFor { SupermarketApp.prefs.getInt("lastAppVersion", 0) == 1 }
        assertEquals(0, notes.size())

        // Raising the seeded version_name to 1.1 makes the next run announce a new version and set
        // lastCheckVersionId to 1.
        server.store.seed.getAsJsonObject("version").addProperty("version_name", "1.1")
        VersionAlarm().onReceive(ctx, Intent())
        waitFor { SupermarketApp.prefs.getInt("lastCheckVersionId", 0) == 1 }
        assertEquals("نسخه جدید", notes.allNotifications.single().extras.getString("android.title"))
    }
}
