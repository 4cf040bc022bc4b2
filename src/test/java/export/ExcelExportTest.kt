/*
 * Drives ExcelExporter's column picker on a person list screen and reads back the .xls it writes,
 * checking that only the checked columns are written and how the balance cells come out.
 */
package export

import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import app.account.AccountManager
import com.rey.material.widget.CheckBox
import database.DatabaseSetup
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import tools.PriceFormatter
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExcelExportTest {
    /**
     * Builds an ExcelRow from plain strings; the first row acts as the header and names the
     * picker's check boxes.
     */
    private fun row(vararg cells: String) = ExcelRow().apply { cells.forEach { addCell(it) } }

    @Test
    fun theChosenColumnsAreWrittenToAnXlsFile() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES")
        // Granted media permission and mounted storage let the exporter write to the export
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val host = Robolectric.buildActivity(ActivityListPerson::class.java).setup().get()
        val rows = arrayListOf(row("Name", "Phone", "Balance"), row("Ali", "0912", "1500.5"), row("Mina", "0935", "-700"))

        ExcelExporter.showColumnPicker(host, rows, "persons/1405", null)
        val picker = ShadowDialog.getLatestDialog()
        val options = picker.findViewById<ViewGroup>(R.id.option_container)
        val boxes = (0 until options.childCount).map { options.getChildAt(it).findViewById<CheckBox>(R.id.check_box) }
        assertEquals(listOf("Name", "Phone", "Balance"), boxes.map { it.text.toString() })
        // Unchecking the second box drops the Phone column from every row.
        boxes[1].isChecked = false
        picker.findViewById<android.view.View>(R.id.btn_altion).performClick()

        // The title's slash becomes a dash in the file name.
        val file = File(SupermarketApp.getExportDirectory() + "persons-1405.xls")
        val end = System.currentTimeMillis() + 10_000
        var book: HSSFWorkbook? = null
        // The loop idles and retries opening the file until it parses as a workbook, for up to ten
        // seconds, since a missing or partly written file throws.
        while (book == null && System.currentTimeMillis() < end) {
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle()
            book = runCatching { HSSFWorkbook(file.inputStream()) }.getOrNull()
        }
        val sheet = book!!.getSheetAt(0)
        val read = (0..2).map { r -> (0 until sheet.getRow(r).lastCellNum).map { sheet.getRow(r).getCell(it).stringCellValue } }
        // The balance text 1500.5 is expected in PriceFormatter.format2's form, while -700 must
        // come out unchanged.
        assertEquals(listOf(listOf("Name", "Balance"), listOf("Ali", PriceFormatter.format2(1500.5)), listOf("Mina", "-700")), read)
    }
}
