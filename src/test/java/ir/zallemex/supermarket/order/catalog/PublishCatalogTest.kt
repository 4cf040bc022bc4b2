/*
 * Publishes a stored catalog to a local stub server from the catalog view's menu and checks the
 * address it then shows. The server runs on a port read back from it, and server_base is pointed
 * at it for the test. Both are undone in finally, so later tests do not see them even when an
 * assertion fails. The server's account state is seeded so the publish request finds a matching
 * shop and catalog.
 */
package ir.zallemex.supermarket.order.catalog

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account.AccountManager
import com.google.gson.JsonObject
import database.DatabaseSetup
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.Account
import stubserver.Row
import stubserver.StubServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishCatalogTest {
    private fun idle(ms: Long = 300, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    @Test
    fun aCatalogTheServerKeepsIsPublishedFromItsMenuAndItsAddressShown() {
        // Port 0 leaves the choice of port to the server; the port in use is read back from
        // server.port.
        val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        try {
            AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
            DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
            // Inserts a catalog row with empty content; its generated id is read back next.
            TableOps.insertRow("catalog", arrayListOf(KeyValue("title", "Summer"), KeyValue("content", "")), true)
            val id = SupermarketApp.database.rawQuery("SELECT catalog_id FROM catalog", null).use { it.moveToFirst(); it.getLong(0) }
            // The server keeps the shop's account with the catalog as an earlier sync left it.
            server.store.state.accounts.add(Account().apply { userName = "shop1"; password = "secret"; shopCode = "77"
                tables["catalog"] = mutableMapOf("$id" to Row().apply { data = JsonObject().apply { addProperty("title", "Summer"); addProperty("content", "") } }) })

            val view = Robolectric.buildActivity(ActivityViewCatalog::class.java, Intent().putExtra("catalog_id", id)).setup().get()
            view.bottomView.txtRight.performClick(); idle()
            val menu = ShadowDialog.getLatestDialog().window!!.decorView
            val send = view.getString(R.string.sendToOnline)
            // Depth-first search for the TextView whose text is the send-online string.
            fun find(v: View): View? = if (v is TextView && v.text.toString() == send) v
                else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
            // The text itself may not take clicks, so the search climbs to the nearest ancestor
            // that has a click listener.
            var row: View? = find(menu); while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
            row!!.performClick()
            // Waits up to 10 s for a dialog that has the URL field.
            idle(10_000) { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.txt_url) != null }
            val url = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_url).text.toString()
            // Expected address: the base, then /app/supermarket/pub/, the shop code, and catalog_
            // with the id and .html.
            assertEquals("http://127.0.0.1:${server.port}/app/supermarket/pub/77/catalog_$id.html", url)
        } finally { server.stop(); System.clearProperty("server_base") }
    }
}
