/*
 * Tests ActivitySplash.CrashHandler: a crash is stored under the exeption preference and sent to a
 * StubServer, which appends it to exceptions.log, after which the stored trace is emptied; the
 * crash is also rethrown or handed to the default handler that was in place.
 */
package ir.zallemex.supermarket

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File
import java.nio.file.Files

/** A crash is kept, rethrown, and reported to the server; the kept trace is cleared once the server takes it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CrashReportTest {
    @Test
    fun aCrashIsRethrownAndItsTraceReportedToTheServer() {
        val dir = Files.createTempDirectory("stub").toFile()
        val server = StubServer(0, dir).start()
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        try {
            val crash = IllegalStateException("shelf count broke")
            // uncaughtException is expected to throw the same exception back, caught here so the
            // test can go on.
            val thrown = runCatching { ActivitySplash.CrashHandler().uncaughtException(Thread.currentThread(), crash) }.exceptionOrNull()
            assertEquals(crash, thrown)
            assertTrue(SupermarketApp.prefs.getString("exeption", "")!!.contains("shelf count broke"))
            val log = File(dir, "exceptions.log")
            val end = System.currentTimeMillis() + 15_000
            // Waits up to fifteen seconds for the report to reach the server, seen as the stored
            // trace turning empty.
            while (SupermarketApp.prefs.getString("exeption", "") != "" && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            assertEquals("", SupermarketApp.prefs.getString("exeption", null))
            assertTrue(log.readText().contains("IllegalStateException: shelf count broke"))
        } finally { server.stop(); System.clearProperty("server_base") }
    }

    @Test
    fun aCrashIsHandedOnToThePreviousHandlerSoTheAppEnds() {
        val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        // The previous default handler is restored in finally so later tests are not affected.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        var handed: Throwable? = null
        // A recording handler is installed before CrashHandler is constructed, and the crash must
        // reach it instead of being thrown.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        try {
            val crash = IllegalStateException("till drawer stuck")
            ActivitySplash.CrashHandler().uncaughtException(Thread.currentThread(), crash)
            assertEquals(crash, handed)
        } finally { Thread.setDefaultUncaughtExceptionHandler(before); server.stop(); System.clearProperty("server_base") }
    }
}
