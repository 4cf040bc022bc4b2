/*
 * Tests sync against a StubServer on a local port, reached through the server_base system
 * property: a sync started on the free plan ends false and uploads nothing, and
 * DatabaseSyncer.savePersons applies downloaded person rows by their update time.
 */
package app.sync

import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.sms.ActivitySmsDraftList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubserver.Account
import stubserver.StubServer
import java.nio.file.Files

/** Sync with the server: the free plan sends nothing; rows that come down are kept once, changed only when newer, and their removal reaches the local copy. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SyncTest {
    /**
     * The base URL set in login takes the port from server.port, so the port passed here need not
     * be fixed.
     */
    private val server = StubServer(0, Files.createTempDirectory("stub").toFile()).start()
    private val account = Account().apply { userName = "corner_1"; password = "secret1"; shopCode = "1001" }

    @Before fun login() {
        // The server knows the same account the app logs in as below.
        server.store.state.accounts.add(account)
        System.setProperty("server_base", "http://127.0.0.1:${server.port}")
        AccountManager.setUserName("corner_1"); AccountManager.setPassword("secret1"); AccountManager.setShopCode("1001")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
    }

    @After fun stop() { server.stop(); System.clearProperty("server_base") }

    @Test
    fun onTheFreePlanSyncSendsNothing() {
        SupermarketApp.database.execSQL("INSERT INTO person (name, phone) VALUES (?, ?)", arrayOf("Sara", "0912"))
        val host = Robolectric.buildActivity(ActivitySmsDraftList::class.java).setup().get()
        var result: Boolean? = null
        SupermarketApp.syncController.start(host, true) { result = it }
        val end = System.currentTimeMillis() + 2_000
        // The loop drains the main looper for two seconds, giving the sync time to deliver its
        // result.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(false, result)
        assertFalse(SupermarketApp.syncController.isSyncing())
        // The server's copy of the account received no tables.
        assertTrue(account.tables.isEmpty())
    }

    @Test
    fun downloadedPersonsAreKeptOnceAndTheirRemovalArrives() {
        fun row(id: Long, name: String, remove: Int, time: Long) = JSONObject().put("local_id", id).put("name", name)
            .put("remove", remove).put("update_time_milli", time).put("insert_by_user", "corner_1")
        // Row 501 arrives already removed, and the later check shows it is not stored at all.
        DatabaseSyncer.savePersons(JSONArray().put(row(500, "Far", 0, 1000)).put(row(501, "Gone", 1, 1000)))
        // Same update time as the stored row, so the new name is ignored.
        DatabaseSyncer.savePersons(JSONArray().put(row(500, "Same time", 0, 1000)))
        assertEquals(listOf("Far:0"), persons())
        DatabaseSyncer.savePersons(JSONArray().put(row(500, "Far away", 0, 2000)))
        assertEquals(listOf("Far away:0"), persons())
        // A newer removal is kept as remove = 1 on the existing row rather than deleting it.
        DatabaseSyncer.savePersons(JSONArray().put(row(500, "Far away", 1, 3000)))
        assertEquals(listOf("Far away:1"), persons())
    }

    /**
     * Lists name:remove for the two test ids; a missing row simply adds nothing.
     */
    private fun persons() = SupermarketApp.database.rawQuery("SELECT name, remove FROM person WHERE person_id IN (500, 501)", null)
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) + ":" + c.getInt(1) else null }.toList() }
}
