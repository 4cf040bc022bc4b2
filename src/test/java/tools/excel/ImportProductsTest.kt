/*
 * Drives the Excel product import screen under Robolectric against a freshly created local
 * database. The first test writes a three-row .xls sheet with Apache POI and hands it to the
 * screen as the answer to the screen's file-picker request. It then removes one row, saves, and
 * reads the product and in_out tables back through raw SQL. The second test skips the file and
 * saves a hand-built item, to check that its extra fields land in their own columns.
 */
package tools.excel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.account.AccountManager
import database.DatabaseSetup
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
class ImportProductsTest {
    /**
     * Polls done, draining the main looper between polls so posted work can run. It gives up after
     * 10 seconds without failing, so the assertion after each call is what reports a timeout.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // do-while: it always sleeps and idles at least once before done is first checked.
        do { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } while (!done() && System.currentTimeMillis() < end)
    }

    /**
     * Runs raw SQL on the app database and returns every row as a list of column strings; use
     * closes the cursor. getString gives the column's text form, so a buy price of 500 reads back
     * as "500.0".
     */
    private fun query(sql: String) = SupermarketApp.database.rawQuery(sql, null).use { c -> (0 until c.count).map { c.moveToPosition(it); (0 until c.columnCount).map { i -> c.getString(i) } } }

    @Test
    fun productsWithPricesAndStockAreImportedFromAnXlsFile() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES")
        val xls = File(RuntimeEnvironment.getApplication().cacheDir, "products.xls")
        HSSFWorkbook().use { wb ->
            val sheet = wb.createSheet()
            // Row r carries the name in cell 0, "C" + r in cell 1, the unit in cell 3, the buy
            // price in cell 6, buy + 200 in cell 8 and the stock in cell 12. For Rice (r = 1) that
            // is C1, kg, 500, 700 and 10, which the final queries expect.
            for ((r, p) in listOf(Triple("Salt", 100.0, 0.0), Triple("Rice", 500.0, 10.0), Triple("Tea", 900.0, 0.0)).withIndex()) {
                val row = sheet.createRow(r)
                row.createCell(0).setCellValue(p.first); row.createCell(1).setCellValue("C$r"); row.createCell(3).setCellValue("kg")
                row.createCell(6).setCellValue(p.second); row.createCell(8).setCellValue(p.second + 200); row.createCell(12).setCellValue(p.third)
            }
            xls.outputStream().use { wb.write(it) }
        }
        val screen = Robolectric.buildActivity(ActivityImportProductsFromExel::class.java).setup().get()
        screen.bottomView.cardView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first press on the bottom button starts an activity for a result. The test answers
        // that request with RESULT_OK and the file's Uri, as a picker would.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(xls)))
        // The sheet is read off the main thread, so the test waits until all three rows are
        // listed.
        waitFor { screen.products.size == 3 }
        ScreenRows.click(screen, "Product name : Salt") // Salt's row, the first, leaves the list
        assertEquals(listOf("Rice", "Tea"), screen.products.map { it.productName })

        screen.bottomView.cardView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // One press on the loaded screen writes nothing yet; the rows reach the table only after
        // the second press below.
        assertEquals(0, query("SELECT * FROM product").size)
        screen.bottomView.cardView.performClick()
        // Saving empties the screen's list, so an empty list marks the end of the save.
        waitFor { screen.products.isEmpty() }

        // Salt was removed, so only Rice and Tea are saved, each with sell = buy + 200 (500 → 700,
        // 900 → 1100).
        assertEquals(listOf(listOf("Rice", "C1", "kg", "500.0", "700.0"), listOf("Tea", "C2", "kg", "900.0", "1100.0")),
            query("SELECT name, product_code, unit, buy_price, sell_price FROM product ORDER BY name"))
        // Only Rice had stock (10), so in_out holds a single row; Tea's stock of 0 wrote none. The
        // CAST makes the stored input compare as 10.
        assertEquals(listOf(listOf("Rice", "10")), query("SELECT p.name, CAST(i.input AS INTEGER) FROM in_out i JOIN product p ON p.product_id = i.product_id"))
    }

    @Test
    fun minimumStockAndTaxPercentAreSavedInTheirOwnColumns() {
        AccountManager.setUserName("shop1"); AccountManager.setPassword("secret")
        DatabaseSetup.createDatabase(RuntimeEnvironment.getApplication())
        val screen = Robolectric.buildActivity(ActivityImportProductsFromExel::class.java).setup().get()
        // The item goes straight into the screen's list with no file, and saveImportedProducts is
        // called directly instead of through the button presses.
        screen.products.add(ActivityImportProductsFromExel.ProductItem().apply { productName = "Oil"; invoiceInfo = "1 L"; zarib = "12"; minInventory = "5"; taxRate = 9.0 })
        screen.saveImportedProducts()
        // Each field is read from its own column: invoice_info "1 L", zarib "12", tax "9.0",
        // min_inventory "5".
        assertEquals(listOf(listOf("1 L", "12", "9.0", "5")), query("SELECT invoice_info, zarib, tax, min_inventory FROM product"))
    }
}
