/*
 * Checks that the FAQ screen shows the stub server's questions in the order they are served. The
 * stub is started before each test and stopped after it, and server_base is set and cleared around
 * it. The test waits for the list to fill. It then reads each row through a laid-out view holder
 * and compares the texts with the "faq" array in the stub's seed.
 */
package tools.activity

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.nio.file.Files

/** The FAQ screen lists the questions the server gives. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaqTest {
    /**
     * Set in startServer before every test.
     */
    private lateinit var server: StubServer

    @Before fun startServer() {
        server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
    }

    @After fun stopServer() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun faqShowsTheServersQuestions() {
        // The expected list is each question from the seed's "faq" array, in order.
        val served = server.store.seed.getAsJsonArray("faq").map { it.asJsonObject.get("question").asString }
        val faq = Robolectric.buildActivity(ActivityFAQ::class.java).setup().get()
        val end = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s until the loaded list is no longer empty.
        while (faq.arrayAll.isEmpty() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val list = faq.recyclerView.recycleView
        val shown = (0 until list.adapter!!.itemCount).map {
            // Each position is scrolled to and laid out at 1080x1920 first, because RecyclerView
            // only creates holders for rows in view.
            list.scrollToPosition(it); list.measure(exactly(1080), exactly(1920)); list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(ir.zallemex.supermarket.R.id.txtQuestion).text.toString()
        }
        assertEquals(served, shown)
    }

    /**
     * Builds an EXACTLY measure spec so the list takes that size in pixels.
     */
    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
}
