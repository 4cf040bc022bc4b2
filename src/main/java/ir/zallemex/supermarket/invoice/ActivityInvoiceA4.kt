/*
 * Builds a printable invoice page as a view tree and exports it. onCreate reads the extras and
 * settings, sends a sale or purchase to the mini screen when the paper size is 8, and otherwise
 * calls loadInvoice. loadInvoice reads either the stored pre-invoice JSON or the head and in_out
 * rows of a sale, purchase or return into ListStruct rows. It then adds header texts, a
 * TableLayout filled through addRow, and footer images to lytInvoice. savePdf and shareImage both
 * render that same lytInvoice, so whatever loadInvoice lays out is what gets exported.
 */
package ir.zallemex.supermarket.invoice

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import app.data.PaperSizePrefs
import app.data.PreInvoiceDao
import app.person.balance.PersonDao
import ir.zallemex.supermarket.product.product.ProductDao
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.utils.InvoiceThemes
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import media.PdfGenerator
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.SecureBaseActivity
import java.io.File

/**
 * The A4 invoice of a sale or purchase (buy_sell_id), a pre-invoice (pre_invoice_id) or a return
 * (back_buy_sell_id), drawn with the invoice settings and theme, and saved as PDF or image. A sale
 * or purchase opens as the mini invoice instead when the stored paper size is mini.
 */
class ActivityInvoiceA4 : SecureBaseActivity() {

    /**
     * Which id is non-zero picks the source in loadInvoice: a pre-invoice wins, a return is used
     * only when buySellId is 0, and otherwise the buy_sell row is read.
     */
    private var buySellId = 0L
    private var preInvoiceId = 0L
    private var backBuySellId = 0L
    /**
     * Column switches read once in onCreate; addRow checks them both for the header and for each
     * data row, so the columns line up.
     */
    private var hideOff = false
    private var showCode = false
    private var showInfo = false
    /**
     * Numbers the data rows; loadInvoice resets it and addRow advances it for each row that is
     * neither header nor summary.
     */
    private var rowNumber = 1
    /**
     * Header row background, replaced by the chosen theme's color1 unless that is 0.
     */
    private var headerColor = Color.LTGRAY
    lateinit var lytInvoice: LinearLayout
    lateinit var tableView: TableLayout

    /**
     * One table row. The summary row leaves its unit price cell blank.
     */
    class InvoiceRow {
        /**
         * The table the row is added to; it is left null in every row built here, which sends the
         * row to tableView.
         */
        var wraper: TableLayout? = null
        var header = false
        var name = ""
        var unit = ""
        var quantity = 0.0
        var price = 0.0
        var discountAmount = 0.0
        var taxAmount = 0.0
        var rowSum = 0.0
        var code = ""
        var info = ""
        var isSummary = false
    }

    class ImageSaver {
        /**
         * Saves the bitmap as a JPEG in the pictures collection and returns its content uri, or
         * null when it could not be written.
         */
        fun save(activity: Activity, bitmap: Bitmap, name: String): Uri? {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is a column only from Android 10 (Q) on, so older systems get only the
            // name and the type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            return try {
                // A null uri from insert returns null from save itself.
                val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
                // use closes the stream after the JPEG is written at quality 100.
                activity.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                uri
            } catch (e: Exception) {
                null
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_a4)
        buySellId = intent.getLongExtra("buy_sell_id", 0L)
        // Only sales and purchases switch to the mini invoice; finish and return end onCreate
        // here, before lytInvoice is set up.
        if (buySellId > 0 && PaperSizePrefs.getPaperSize() == 8) {
            startActivity(Intent(this, ActivityInvoiceMini::class.java).putExtra("buy_sell_id", buySellId))
            finish()
            return
        }
        preInvoiceId = intent.getLongExtra("pre_invoice_id", 0L)
        backBuySellId = intent.getLongExtra("back_buy_sell_id", 0L)
        hideOff = SettingTable.getBooleanSettingOr("hide_off", false)
        showCode = SettingTable.getBooleanSettingOr("show_product_code", false)
        showInfo = SettingTable.getBooleanSettingOr("show_product_info", false)
        // No theme with the stored id leaves the light grey default.
        val theme = InvoiceThemes.getThemes().firstOrNull { it.id == InvoiceThemes.getLastTheme() }
        if (theme != null && theme.color1 != 0) headerColor = theme.color1

        lytInvoice = findViewById(R.id.lytInvoice)
        lytInvoice.setBackgroundColor(Color.WHITE)
        findViewById<View>(R.id.lytSavePdf).setOnClickListener { savePdf() }
        findViewById<View>(R.id.lytShare).setOnClickListener { shareImage() }
        setHeaderTitle(getString(R.string.invoice))
        loadInvoice()
    }

    /**
     * Each call appends to lytInvoice, so the call order in loadInvoice is the order on the page.
     */
    private fun addText(text: String, size: Float = 12f, gravity: Int = Gravity.START): TextView {
        val txt = TextView(this)
        txt.text = text
        txt.textSize = size
        txt.gravity = gravity
        txt.setTextColor(Color.BLACK)
        lytInvoice.addView(txt)
        return txt
    }

    /**
     * The setting holds the image as base64 text, and a value of one character or less adds
     * nothing. maxHeight only takes effect with adjustViewBounds, which keeps a tall image within
     * 200 pixels.
     */
    private fun addImage(setting: String) {
        val data = SettingTable.getStringSetting(setting, "")
        if (data.length > 1) {
            val img = ImageView(this)
            img.setImageBitmap(AppUtils.decodeBase64Image(data))
            img.adjustViewBounds = true
            img.maxHeight = 200
            lytInvoice.addView(img)
        }
    }

    private fun cell(row: TableRow, text: String, bold: Boolean) {
        val txt = TextView(this)
        txt.text = text
        txt.setPadding(6, 4, 6, 4)
        txt.setTextColor(Color.BLACK)
        if (bold) txt.setTypeface(txt.typeface, android.graphics.Typeface.BOLD)
        row.addView(txt)
    }

    fun addRow(rowStruct: InvoiceRow) {
        val row = TableRow(this)
        if (rowStruct.header) {
            row.setBackgroundColor(headerColor)
            cell(row, "#", true)
            if (showCode) cell(row, getString(R.string.product_code), true)
            cell(row, getString(R.string.table_col_name), true)
            cell(row, getString(R.string.quantity), true)
            cell(row, getString(R.string.table_col_unit_price), true)
            if (!hideOff) cell(row, getString(R.string.off), true)
            cell(row, getString(R.string.tax), true)
            cell(row, getString(R.string.final_amount), true)
        } else {
            // The post-increment shows 1 on the first data row; the summary row gets an empty
            // number cell and bold text.
            cell(row, if (rowStruct.isSummary) "" else "" + rowNumber++, rowStruct.isSummary)
            if (showCode) cell(row, rowStruct.code, false)
            cell(row, if (showInfo && rowStruct.info.isNotEmpty()) rowStruct.name + "\n" + rowStruct.info else rowStruct.name, rowStruct.isSummary)
            cell(row, PriceFormatter.format2(rowStruct.quantity) + " " + rowStruct.unit, rowStruct.isSummary)
            cell(row, if (rowStruct.isSummary) "" else PriceFormatter.format2(rowStruct.price), false)
            if (!hideOff) cell(row, PriceFormatter.format2(rowStruct.discountAmount), rowStruct.isSummary)
            cell(row, PriceFormatter.format2(rowStruct.taxAmount), rowStruct.isSummary)
            cell(row, PriceFormatter.format2(rowStruct.rowSum), rowStruct.isSummary)
        }
        (rowStruct.wraper ?: tableView).addView(row)
    }

    /**
     * Reads the rows of the document, then lays out header, table and footer. Row discount is per
     * unit (a positive off_percent replaces the stored amount) and tax is taken on the discounted
     * price when the document has tax.
     */
    fun loadInvoice() {
        // Clearing the views and the counter lets loadInvoice run again without doubling the page
        // or continuing the numbering.
        lytInvoice.removeAllViews()
        rowNumber = 1
        val rows = ArrayList<ListStruct>()
        var personId = 0L
        var date = ""
        var haveTax = false
        var title: String
        var info: String
        if (preInvoiceId > 0) {
            // The pre-invoice content is JSON for a list of ListStruct; rows marked is_remove are
            // dropped, and a null result leaves no rows.
            val type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
            val list: ArrayList<ListStruct>? = GsonBuilder().create().fromJson(PreInvoiceDao.getContent(preInvoiceId), type)
            if (list != null) rows.addAll(list.filter { !it.is_remove })
            personId = PreInvoiceDao.getPersonId(preInvoiceId)
            date = PreInvoiceDao.getInfo(preInvoiceId)
            haveTax = PreInvoiceDao.hasTax(preInvoiceId)
            title = SettingTable.getStringSetting("pre_invoice_title", getString(R.string.pre_invoice))
            info = SettingTable.getStringSetting("pre_invoice_info", "")
        } else {
            // A return is used only when no buy_sell id came in. The table name is one of two
            // fixed strings and also gives the id column, buy_sell_id or back_buy_sell_id.
            val isBack = buySellId == 0L && backBuySellId > 0
            val table = if (isBack) "back_buy_sell" else "buy_sell"
            val id = if (isBack) backBuySellId else buySellId
            val db = SupermarketApp.database
            var buyerId = 0L
            var sellerId = 0L
            val head = db.rawQuery("SELECT * FROM $table WHERE ${table}_id = ?", arrayOf("" + id))
            // Without a head row the buyer, the date and the tax flag keep their defaults: person
            // 0, an empty date and no tax.
            if (head.moveToFirst()) {
                buyerId = Extensions.getCursorLong(head, "buyer_id")
                sellerId = Extensions.getCursorLong(head, "seller_id")
                date = Extensions.getCursorString(head, "date_time")
                haveTax = Extensions.getCursorInt(head, "have_tax") == 1
            }
            head.close()
            // The larger id is the other party, e.g. buyer 5 and seller 0 give 5.
            personId = Math.max(buyerId, sellerId)
            val cursor = db.rawQuery("SELECT * FROM in_out WHERE remove = 0 AND ${table}_id = ? ORDER BY invoice_row_id", arrayOf("" + id))
            while (cursor.moveToNext()) {
                val struct = ListStruct()
                struct.product_id = Extensions.getCursorLong(cursor, "product_id")
                struct.name = Extensions.getCursorString(cursor, "name")
                struct.unit = Extensions.getCursorString(cursor, "unit")
                struct.fee = Extensions.getCursorDouble(cursor, "fee")
                struct.off = Extensions.getCursorDouble(cursor, "off")
                struct.off_percent = Extensions.getCursorDouble(cursor, "off_percent")
                struct.tax = Extensions.getCursorDouble(cursor, "tax")
                struct.invoice_info = Extensions.getCursorString(cursor, "invoice_info")
                // The quantity is the larger of input and output, e.g. input 0 and output 3 count
                // as 3.
                struct.count = Math.max(Extensions.getCursorDouble(cursor, "input"), Extensions.getCursorDouble(cursor, "output"))
                rows.add(struct)
            }
            cursor.close()
            if (isBack) {
                title = SettingTable.getStringSetting("back_product_invoice_title", getString(R.string.back_invoice))
                info = SettingTable.getStringSetting("back_product_invoice_info", "")
            } else {
                title = SettingTable.getStringSetting("invoice_title", getString(R.string.invoice))
                info = SettingTable.getStringSetting("invoice_info", "")
            }
        }

        // From here the page is laid out top to bottom: logo, title, optional info text, date,
        // buyer, buyer address, seller line, table, total, signature and stamp.
        addImage("logo")
        addText(title, 18f, Gravity.CENTER)
        if (info.length > 1) addText(info, 12f, Gravity.CENTER)
        addText(getString(R.string.date_1) + " : " + date)
        addText(getString(R.string.buyer) + " : " + PersonDao.getName(personId))
        val address = PersonDao.getAddress(personId) ?: ""
        if (address.isNotEmpty()) addText(getString(R.string.buyer_address) + " : " + address)
        val sellerName = SettingTable.getStringSetting("seller_name", "")
        if (sellerName.isNotEmpty()) {
            addText(getString(R.string.seller_info) + " : " + sellerName + " " +
                    SettingTable.getStringSetting("seller_phone", "") + " " +
                    SettingTable.getStringSetting("seller_address", ""))
        }

        // tableView must be set before the first addRow, since rows without a wraper go into it.
        tableView = TableLayout(this)
        tableView.isStretchAllColumns = true
        lytInvoice.addView(tableView)
        addRow(InvoiceRow().apply { header = true })
        var sumQuantity = 0.0
        var sumOff = 0.0
        var sumTax = 0.0
        var sum = 0.0
        for (struct in rows) {
            // Worked row: fee 1000 with off_percent 10 gives off 100. With tax 9 on a taxed
            // document, taxAmount is 900 × 9 / 100 = 81. Count 2 gives rowSum (1000 − 100 + 81) ×
            // 2 = 1962 and adds 200 to sumOff and 162 to sumTax.
            val off = if (struct.off_percent > 0) struct.fee * struct.off_percent / 100 else struct.off
            val taxAmount = if (haveTax && struct.tax > 0) (struct.fee - off) * struct.tax / 100 else 0.0
            val rowSum = (struct.fee - off + taxAmount) * struct.count
            sumQuantity += struct.count
            sumOff += off * struct.count
            sumTax += taxAmount * struct.count
            sum += rowSum
            addRow(InvoiceRow().apply {
                name = struct.name
                unit = struct.unit
                quantity = struct.count
                price = struct.fee
                discountAmount = off
                this.taxAmount = taxAmount
                this.rowSum = rowSum
                // The code is looked up only for rows linked to a product.
                code = if (struct.product_id > 0) ProductDao.getProductCode(struct.product_id) else ""
                this.info = struct.invoice_info
            })
        }
        // The summary quantity adds up the counts of every row, whatever their units.
        addRow(InvoiceRow().apply {
            name = getString(R.string.sum)
            isSummary = true
            quantity = sumQuantity
            discountAmount = sumOff
            taxAmount = sumTax
            rowSum = sum
        })
        // The same total as the summary row, with the currency setting appended.
        addText(getString(R.string.final_amount) + " : " + PriceFormatter.format2(sum) + " " + SupermarketApp.currency, 14f)
        addImage("sign")
        addImage("stamp")
    }

    /**
     * Written to the export folder, where the PDF list finds it.
     */
    private fun savePdf() {
        // A timestamped name in the export folder; PdfGenerator renders lytInvoice into it and
        // reports to PdfSaveCallback.
        val name = "Invoice_" + AppUtils.getFileSafeTimestamp() + ".pdf"
        val file = File(SupermarketApp.getExportDirectory(), name)
        PdfGenerator.generate(lytInvoice, file, PdfSaveCallback(this, file.absolutePath))
    }

    private fun shareImage() {
        // Before layout the view has no size, and createBitmap rejects a width or height of 0, so
        // nothing is shared.
        if (lytInvoice.width == 0 || lytInvoice.height == 0) return
        val bitmap = Bitmap.createBitmap(lytInvoice.width, lytInvoice.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The white fill gives the JPEG, which has no alpha, a white ground.
        canvas.drawColor(Color.WHITE)
        lytInvoice.draw(canvas)
        val uri = imageSaver.save(this, bitmap, "Invoice_" + AppUtils.getFileSafeTimestamp() + ".jpg") ?: return
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "image/jpeg"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the chosen app open the content uri.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
    }

    companion object {
        /**
         * One ImageSaver is shared by every instance of the screen; it holds no state.
         */
        val imageSaver = ImageSaver()
    }
}
