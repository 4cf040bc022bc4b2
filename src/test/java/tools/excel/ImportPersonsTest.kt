/*
 * Imports people from a spreadsheet through ActivityImportPersonFromExel. The test writes a
 * three-row .xls file and feeds files to the screen by answering its file-picker request with a
 * file URI. A .txt file leaves the list empty; the .xls file loads three rows, one of which is
 * removed before saving. After the save, the person table and PersonDao must hold each remaining
 * person's phone and balance, and the bottom card goes back to picking a file.
 */
package tools.excel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.account.AccountManager
import app.person.balance.PersonDao
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tools.activity.ScreenRows
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImportPersonsTest {
    /**
     * A do-while loop: it sleeps 50 ms and idles the looper at least once, for up to 10 seconds.
     * It does not assert, so the following assertions decide.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * A click on the bottom card starts the picker for a result. The test takes that request and
     * answers it with RESULT_OK and the file's URI, as if the user had chosen it.
     */
    private fun pick(screen: ActivityImportPersonFromExel, file: File) {
        screen.bottomView.cardView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Returns 0 when no person has that name, which lets the test see that someone was not yet
     * saved.
     */
    private fun idOf(name: String) = SupermarketApp.database.rawQuery("SELECT person_id FROM person WHERE name = ?", arrayOf(name)).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    @Test
    fun personsAndTheirBalancesAreImportedFromAnXlsFile() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES")
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val xls = File(dir, "persons.xls")
        HSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            // Each row holds a name, a balance and a phone: Reza 0.0, Ali 1500.0, Mina -700.0.
            for ((i, p) in listOf(Triple("Reza", 0.0, "09100"), Triple("Ali", 1500.0, "09121"), Triple("Mina", -700.0, "09352")).withIndex()) {
                val row = sheet.createRow(i)
                row.createCell(0).setCellValue(p.first); row.createCell(1).setCellValue(p.second); row.createCell(2).setCellValue(p.third)
            }
            xls.outputStream().use { wb.write(it) }
        }
        val screen = Robolectric.buildActivity(ActivityImportPersonFromExel::class.java).setup().get()
        val txt = File(dir, "persons.txt").apply { writeText("Ali") }
        pick(screen, txt)
        shadowOf(Looper.getMainLooper()).idle()
        // The text file yields no rows.
        assertEquals(0, screen.arrayList.size)

        pick(screen, xls)
        // Waits for three rows in the list and a bottom title that contains the number 3.
        waitFor { screen.arrayList.size == 3 && screen.bottomView.txtTitleBottom.text.contains(" 3 ") }
        assertEquals(screen.getString(R.string.save), screen.bottomView.txtCenter.text.toString()) // the card now saves
        ScreenRows.click(screen, screen.getString(R.string.contacts)) // the first row, Reza's, leaves the list
        assertEquals(listOf("Ali", "Mina"), screen.arrayList.map { it.name })
        // One press does not save: after it and an idle, Ali is still missing from the person
        // table. The second press saves, after which the list empties and the title shows 0.
        screen.bottomView.cardView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, idOf("Ali"))
        screen.bottomView.cardView.performClick()
        waitFor { screen.arrayList.isEmpty() && screen.bottomView.txtTitleBottom.text.contains(" 0 ") }
        assertEquals(screen.getString(R.string.set_file), screen.bottomView.txtCenter.text.toString()) // and picks a file again

        // Phone and balance carry over as written in the sheet, negative sign included, so Mina's
        // balance is -700.0.
        assertEquals("09121", PersonDao.getPhone(idOf("Ali")))
        assertEquals(1500.0, PersonDao.getBalance(idOf("Ali")), 0.001)
        assertEquals(-700.0, PersonDao.getBalance(idOf("Mina")), 0.001)
    }
}
