/*
 * Robolectric test of the transfer row in settings, which imports customers from an older database
 * file on external storage. oldDatabase writes that file with an option table naming the owning
 * account, one customer with id 41 and empty versions of the other old tables. persons counts
 * person rows with that id, so it shows whether the customer arrived.
 */
package ir.zallemex.supermarket

import android.Manifest
import android.database.sqlite.SQLiteDatabase
import android.os.Environment

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTransferTest {
    /**
     * Each is created in the old file with only a remove column, so the file holds every table
     * named here but no rows in them.
     */
    private val oldTables = listOf("seller", "category", "product", "customer_buy", "customer_pay", "deposit", "seller_buy",
        "seller_pay", "withdrawal", "input", "output", "fund_acc", "cost", "back_from_sale", "cheque", "invoice")

    /** The old version's database, at the place it kept it, holding one customer of [owner]. */
    private fun oldDatabase(owner: String) {
        val dir = File(Environment.getExternalStorageDirectory(), "SuperMarket/DB").apply { mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(File(dir, "db.sqlite"), null).use { db ->
            db.execSQL("CREATE TABLE option (option_key TEXT, option_value TEXT)")
            db.execSQL("INSERT INTO option VALUES ('accountUserName', ?)", arrayOf(owner))
            db.execSQL("CREATE TABLE customer (customer_id INTEGER, name TEXT, phone TEXT, address TEXT, code_post TEXT, info TEXT, insert_by_user TEXT, modify_by_user TEXT, in5ert_date TEXT, last_edit_date TEXT, connect_to_seller INTEGER, remove INTEGER)")
            db.execSQL("INSERT INTO customer VALUES (41, 'Old Customer', '0912', 'Main St', '', '', '', '', '', '', 0, 0)")
            oldTables.forEach { db.execSQL("CREATE TABLE $it (remove INTEGER)") }
        }
    }

    private fun persons() = SupermarketApp.database.rawQuery("SELECT name FROM person WHERE person_id = 41", null).use { it.count }

    @Test
    fun theOldVersionsCustomersMoveInButNotThoseOfAnotherAccount() {
        logInAndOpenDatabase()
        val app = RuntimeEnvironment.getApplication()
        // Storage access is granted and the external directory registered so the activity can
        // reach the file under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().path)
        oldDatabase("someone_else")
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        screen.findViewById<View>(R.id.btnTransfer).performClick()
        idleUntil { lastToast() != null }
        // A file owned by another account must yield this toast and import nothing.
        assertEquals("اطلاعاتی یافت نشد. کد ۱", lastToast())
        assertEquals(0, persons())

        // The old file is deleted first, because openOrCreateDatabase would reopen it and the
        // CREATE TABLE statements would fail on the existing tables.
        File(Environment.getExternalStorageDirectory(), "SuperMarket/DB/db.sqlite").delete()
        oldDatabase("shop1")
        screen.findViewById<View>(R.id.btnTransfer).performClick()
        idleUntil { persons() > 0 }
        assertEquals(1, persons())
    }
}
