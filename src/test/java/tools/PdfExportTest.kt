package tools

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import app.account.AccountManager
import database.DatabaseSetup
import export.ExcelRow
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfExportTest {
    @Test
    fun confirmingThePdfOptionsLaysTheRowsOutOnPagesAndStops() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        // Eleven columns, as the report root exports, at the largest text size on the landscape page the dialog
        // starts with: the header row alone is taller than a page.
        SettingTable.instance.putStringSetting("pdf_export_text_size_2", "30")
        val rows = (0..40).map { n -> ExcelRow().apply { for (c in 1..11) addCell(if (n == 0) "Column caption $c" else "Item $n.$c") } }
        val path = SupermarketApp.getExportDirectory() + "report.pdf"
        ActivityPdf.pageTitle = "Report"; ActivityPdf.outputPath = path
        ActivityPdf.arrayList = ArrayList(rows); ActivityPdf.showDialog = true
        val pdf = Robolectric.buildActivity(ActivityPdf::class.java).setup().get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPositive).performClick()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        // The 41 rows end up spread over several pages, each page after the first opening with a copied header row.
        val pages = (0 until pdf.lytAll.childCount).map { pdf.lytAll.getChildAt(it).findViewById<LinearLayout>(R.id.cells).childCount }
        assertTrue(pages.size > 1)
        assertEquals(41 + pages.size - 1, pages.sum())
    }
}
