/*
 * Loads the help-video list from a stub server and waits until it shows two rows. It then taps the
 * second row and picks YouTube in the dialog that opens. Finally it checks that a VIEW intent
 * starts for that video's link as served by the stub.
 */
package tools.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ir.zallemex.supermarket.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.nio.file.Files

/** Help videos: the server's videos are listed, and a video opens on the site the user picks. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpVideoTest {
    /**
     * The stub server takes a free port and is started when the test instance is created.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()

    /**
     * Clearing server_base after the test keeps the stub address from leaking into other tests.
     */
    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun aListedVideoOpensOnThePickedSite() {
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        val screen = Robolectric.buildActivity(ActivityHelpVideo::class.java).setup().get()
        // The rows are collected again on each call, because the list fills in after the server
        // answers.
        val rows = { all(screen.lytAll).filter { it.id == R.id.txtRow } }
        val end = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s until two rows with id txtRow exist.
        while (rows().size < 2 && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(2, rows().size)

        // The tap goes to the nearest ancestor of the second row that has a click listener.
        generateSequence(rows()[1]) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        val youtube = all(dialog).first { it is TextView && it.text.toString() == screen.getString(R.string.youtube) }
        generateSequence(youtube) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val opened = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The expected link is the one the stub serves for the second video.
        assertEquals("https://youtube.example/watch?v=sell-invoice", opened.data.toString())
    }

    /**
     * Lists [v] and every view under it in pre-order.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
