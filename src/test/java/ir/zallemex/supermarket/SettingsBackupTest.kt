/*
 * Tests backup and restore from ActivitySetting and the automatic backup on start: an archive
 * holds only the logged-in user's database, restoring a non-archive or broken file changes
 * nothing, and restoring the real archive reopens the database with the saved settings.
 */
package ir.zallemex.supermarket

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.account.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.SettingTable
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsBackupTest {
    /**
     * Backup archives are the .smx files directly in the directory; null from listFiles becomes an
     * empty array.
     */
    private fun archives(dir: String) = File(dir).listFiles { f -> f.name.endsWith(".smx") }.orEmpty()

    /** Taps restore and answers the file picker with [file], as the picked file comes back. */
    private fun restore(screen: ActivitySetting, file: File) {
        screen.findViewById<View>(R.id.btnRestoreBackup).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        // Hands the picker's request back a RESULT_OK with the file's URI, as the system picker
        // would.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aBackupMadeInSettingsBringsTheDataBackWhenRestored() {
        logInAndOpenDatabase()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        SettingTable.putStringSetting("currency", "Toman")
        AccountManager.addAccount("clerk", "Shop", "pw", "", "", true)
        // A second saved account with a database file of its own, which must stay out of the
        // archive.
        File(SupermarketApp.dataRoot, "clerk/database").apply { mkdirs() }.resolve("x.db").writeText("x")
        val screen = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        screen.findViewById<View>(R.id.btnBackup).performClick()
        // The archive is named before its last bytes are written: wait till it reads as a whole zip.
        idleUntil { archives(SupermarketApp.backupDir).any { runCatching { ZipFile(it).close() }.isSuccess } }
        val archive = archives(SupermarketApp.backupDir).single()
        val entries = ZipFile(archive).use { zip -> zip.entries().toList().map { it.name } }
        // Entries of the current user sit under /user/shop1/database/, and no entry path mentions
        // the other account.
        assertTrue(entries.toString(), entries.any { it.startsWith("/user/shop1/database/") } && entries.none { "clerk" in it })

        SettingTable.putStringSetting("currency", "Dollar")
        val notAnArchive = File(SupermarketApp.rootDir, "notes.txt").apply { writeText("x") }
        restore(screen, notAnArchive)
        // A file that is not an archive leaves the settings as they were.
        assertEquals("Dollar", SettingTable.getStringSetting("currency", ""))
        restore(screen, File(SupermarketApp.rootDir, "broken.smx").apply { writeText("x") })
        // A broken .smx file is reported with the read-error toast and likewise changes nothing.
        idleUntil { lastToast() == screen.getString(R.string.file_read_error) }
        assertEquals("Dollar", SettingTable.getStringSetting("currency", ""))

        restore(screen, archive)
        idleUntil { SupermarketApp.isDatabaseOpen() }
        assertTrue(SupermarketApp.isDatabaseOpen())
        // The real archive brings back the currency saved before the backup.
        assertEquals("Toman", SettingTable.getStringSetting("currency", ""))
    }

    @Test
    fun theStartMakesAnAutomaticBackupWhenItIsTurnedOn() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        SupermarketApp.setDatabase(null)  // a process that starts has no database open yet
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // With auto backup on, starting the splash alone must produce an archive under the auto
        // folder, named with the all_ prefix.
        SupermarketApp.prefs.edit().putBoolean("chkAutoBackUp", true).apply()
        Robolectric.buildActivity(ActivitySplash::class.java).setup()
        val auto = File(SupermarketApp.backupDir, "auto")
        idleUntil(20_000) { auto.walk().any { it.name.endsWith(".smx") } }
        assertTrue(auto.walk().any { it.name.endsWith(".smx") && it.name.startsWith("all_") })
    }
}
