/*
 * Builds a narrow receipt for one buy/sell record from the database and ledger helpers, and lets
 * the user share it as an image or send it to a Bluetooth thermal printer. onCreate reads the
 * record id and display settings, binds the views, then calls loadInvoice to fill the table and
 * totals, and applyFontSettings to restyle every TextView. The options dialog writes each change
 * to SettingTable and applies it to lytAll at once. Image export and printing both draw the
 * laid-out views into a Bitmap. Printing goes through the printer-scan activity and
 * onActivityResult before printInvoice sends the image on a worker thread.
 */
package ir.zallemex.supermarket.invoice

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import app.cheque.ChequeRepository
import app.data.FontManager
import helpers.ImageEncoder
import app.data.PaperSizePrefs
import app.media.Constants
import app.person.balance.PersonDao
import database.LedgerQueries
import callbacks.IntResultCallback as ResultCallback
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import printerprefs.PrinterSettings
import service.ServiceRepo
import sku.SkuRepo
import buysell.BuySellRepository
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MySpinner
import tools.thermal_printer.ui.ActivityScanPrinter
import widgets.BaseActionView
import widgets.FormViews
import widgets.MessageBar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * Holds the receipt's view and display state. Most handlers take the activity as an explicit
 * parameter named mini, and every caller here passes this same instance.
 */
class ActivityInvoiceMini : SecureBaseActivity() {

    /**
     * Key of the buy_sell record shown and of every query in loadInvoice. It is read from the
     * "buy_sell_id" extra and is 0 when the extra is absent.
     */
    private var buySellId: Long = 0
    /**
     * Index printed on the next item row. loadInvoice resets it to 1 and addRow increments it, so
     * its parity picks each row's background.
     */
    private var rowNumber: Int = 1
    /**
     * Target raster width in pixels, used when "mini_invoice_paper_width" has no stored value.
     */
    private var defaultPaperWidth: Int = 570
    private var paperWidth: Int = 0
    private var buyerId: Long = 0
    private var sellerId: Long = 0
    private var boldText: Boolean = false
    private var persianNumbers: Boolean = false
    private var showSellerInfo: Boolean = false
    private var textSize: Float = 0f
    private var showPreviousDebt: Boolean = false
    private var showTax: Boolean = false
    /**
     * Set true by loadInvoice when any live row has a positive off or off_percent, and computed
     * only while hideOff is true. The discount column is dropped only when hideOff is set and
     * hasOff is not.
     */
    private var hasOff: Boolean = false
    private var hideOff: Boolean = false
    lateinit var txtInvoicIDesc : TextView

    lateinit var txtInvoiceInfo : TextView
    lateinit var imgLogo: ImageView

    /**
     * Socket of the last print attempt. printInvoice closes any earlier one before it opens a new
     * connection.
     */
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    private var printerAddress = ""
    lateinit var lytAll : LinearLayout
    private var imageUri : Uri? = null
    lateinit var lytHeader : LinearLayout
    lateinit var lytFooter : LinearLayout
    private var dialog : Dialog? = null
    /**
     * Shared by onSaveClick and exportInvoiceImage. Each replaces this field and invoiceBitmap
     * with a fresh bitmap sized to the layout it draws.
     */
    private var canvas : Canvas? = null
    lateinit var invoiceBitmap : Bitmap
    lateinit var tableView : TableLayout

    lateinit var txtInvoiceTitle: TextView
    lateinit var txtBuyerName: TextView
    lateinit var txtBuyerAdress: TextView
    lateinit var txtDate: TextView
    lateinit var txtInvoiceNumber: TextView
    lateinit var txtSellerInfo: TextView
    lateinit var txtPay: TextView
    lateinit var txtOff: TextView
    lateinit var txtLastSum: TextView
    lateinit var txtPreviousDebt: TextView

    /**
     * Rejects values below 2 or above 40 with a message and leaves the dialog open. Otherwise it
     * stores the value through PaperSizePrefs, calls recreate() so onCreate runs again with the
     * new setting, and then dismisses the dialog.
     */
    private fun onPaperWidthConfirmed(text: MyEditText, mini: ActivityInvoiceMini, dialog: Dialog) {
        val width = text.double
        if (width < 2 || width > 40){
            AppUtils.showMessage(mini, R.string.msg_invalid_value)
            return
        }
        PaperSizePrefs.setPaperSize(8, width.toFloat())
        mini.recreate()
        dialog.dismiss()
    }


    /**
     * Persists the flag and shows or hides imgLogo at once. On the next onCreate, the logo is
     * shown only if a stored logo string longer than one character also exists.
     */
    private fun onShowLogoToggled(mini: ActivityInvoiceMini, button: CompoundButton, isChecked: Boolean) {
        SettingTable.putBooleanSetting("mini_invoice_show_logo", isChecked)
        if (isChecked){
            mini.imgLogo.visibility = View.VISIBLE
        }else{
            mini.imgLogo.visibility = View.GONE
        }
    }

    /**
     * The field is set here, but applyFontSettings reloads it from SettingTable, so the setting
     * must be written before that call for the toggle to take effect. Digits already on screen are
     * rewritten in place.
     */
    private fun onFaNumToggled(mini: ActivityInvoiceMini, button: CompoundButton, isChecked: Boolean) {
        mini.persianNumbers = isChecked
        SettingTable.putBooleanSetting("mini_invice_fa_num", isChecked)
        mini.applyFontSettings(mini.lytAll)
    }

    /**
     * A null URI means nothing was saved, so no viewer opens. Otherwise the viewer starts 500 ms
     * later through a Handler bound to the calling thread's looper.
     */
    private fun openImageDelayed(uri: Uri?) {
        if (uri == null) return
        val mini = this
        Handler().postDelayed({ openImageViewer(uri, mini) }, 500)
    }

    private fun openImageViewer(uri: Uri, mini: ActivityInvoiceMini) {
        // ActivityNotFoundException is caught first because it is a subclass of Exception. When no
        // app handles ACTION_VIEW for image/jpg, the no-viewer message appears; any other failure
        // shows the cannot-read message.
        try {
            val intent = Intent()
            intent.setAction(Intent.ACTION_VIEW)
            intent.setType("image/jpg")
            // setDataAndType sets data and type together. Calling setData alone afterwards would
            // clear the type set on the line above.
            intent.setDataAndType(uri, "image/jpg")
            mini.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppUtils.showMessage(mini, R.string.no_image_viewer)
        } catch (e: Exception) {
            AppUtils.showMessage(mini, R.string.cant_read_photo)
        }
    }

    private fun doNothing() {
    }

    /**
     * Bound to lytOptions; opens the display options dialog.
     */
    private fun onPrintClick(mini : ActivityInvoiceMini, view: View) {
        mini.showDisplayOptionsDialog()
    }

    private fun onShareClick(mini: ActivityInvoiceMini, view: View) {
        mini.exportInvoiceImage()
    }

    /**
     * Bound to lytShare in onCreate. It draws lytAll into a new ARGB bitmap and writes it at JPEG
     * quality 100 to a fixed name in the external cache, replacing the previous file. It then
     * offers the file to a share chooser.
     */
    private fun onSaveClick(mini: ActivityInvoiceMini, view: View) {
        mini.invoiceBitmap = Bitmap.createBitmap(mini.lytAll.width, mini.lytAll.height, Bitmap.Config.ARGB_8888)
        mini.canvas = Canvas(mini.invoiceBitmap)
        mini.canvas!!.save()
        mini.lytAll.draw(mini.canvas!!)
        val imgFile = File(mini.getExternalCacheDir(), "mini_invoice.jpg")
        val fOut = FileOutputStream(imgFile)
        mini.invoiceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
        fOut.flush()
        fOut.close()
        // The authority is packageName + ".provider", so it must match the app's declared
        // FileProvider. The read grant lets the receiving app open the content URI.
        val photoURI = FileProvider.getUriForFile(mini, mini.packageName + ".provider", imgFile)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.setType("image/jpg")
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        mini.startActivity(Intent.createChooser(shareIntent, mini.getString(R.string.share_image)))
    }


    /**
     * Permission gate before scanning. API 31 and above needs BLUETOOTH_CONNECT, shown through a
     * dialog. API 23 to 30 needs coarse, then fine location, requested with code 8 without
     * scanning. Below 23 nothing is checked. Only when nothing is missing does it start
     * ActivityScanPrinter with request code 1000, which onActivityResult handles.
     */
    private fun onBluetoothClick(mini: ActivityInvoiceMini, view: View) {
        if (ContextCompat.checkSelfPermission(mini, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= 31) {
            AppDialogs.showBluetoothPermissionDialog(mini)
            return
        }
        if (ContextCompat.checkSelfPermission(mini, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 23) mini.requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION), 8)
        else if (ContextCompat.checkSelfPermission(mini, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 23) mini.requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_COARSE_LOCATION), 8)
        else if (ContextCompat.checkSelfPermission(mini, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 23) mini.requestPermissions(arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION), 8)
        else {
            val intent = Intent(mini, ActivityScanPrinter::class.java)
            mini.startActivityForResult(intent, 1000)
        }
    }


    /**
     * Same pattern as the bold and digit toggles: store the setting, then restyle lytAll. The
     * seller line itself is filled only by loadInvoice, which runs again after recreate.
     */
    private fun onSellerInfoToggled(mini: ActivityInvoiceMini, button: CompoundButton, isChecked: Boolean) {
        mini.showSellerInfo = isChecked
        SettingTable.putBooleanSetting("mini_invice_show_seller_info", isChecked)
        mini.applyFontSettings(mini.lytAll)
    }

    private fun onBoldToggled(mini: ActivityInvoiceMini, button: CompoundButton, isChecked: Boolean) {
        mini.boldText = isChecked
        SettingTable.putBooleanSetting("mini_invice_bold", isChecked)
        mini.applyFontSettings(mini.lytAll)
    }

    /**
     * index is a position in FontManager.allFonts, the same indexing showDisplayOptionsDialog uses
     * to fill the spinner.
     */
    private fun onFontChangedIndex(mini: ActivityInvoiceMini, index: Int) {
        FontManager.saveMiniInvoiceFont(index)
        mini.applyFontSettings(mini.lytAll)
    }

    /**
     * Accepts 2 to 30 inclusive and stores the float as a string, for example 14.0 becomes "14.0",
     * which applyFontSettings reads back with getFloatSettingOr.
     */
    private fun onTextSizeEntered(text: MyEditText, mini: ActivityInvoiceMini) {
        val size = text.float
        if (size < 2 || size > 30){
            AppUtils.showMessage(mini, R.string.msg_invalid_value)
            return
        }
        SettingTable.putStringSetting("mini_invoice_text_size", "" + size)
        mini.textSize = size
        mini.applyFontSettings(mini.lytAll)
    }

    /**
     * Shows the paper-size title and its help text in the app's standard two-button dialog.
     */
    private fun showSellerInfoHelp(mini: ActivityInvoiceMini, view: View) {
        val title = mini.getString(R.string.seller_info_nots2)
        val ok = mini.getString(R.string.paper_width_help)
        AppDialogs.showTwoButtonDialogWithDefaults(mini, title, ok)
    }

    /**
     * Stores widths from 100 to 999 and ignores anything else without a message, so the last valid
     * width stays in SettingTable. renderViewToBitmap reads that width on the next print.
     */
    private fun onPaperWidthEntered(text: MyEditText) {
        val width = text.int
        if (width < 100 || width >= 1000){
            return
        }
        SettingTable.putStringSetting("mini_invoice_paper_width", "" + width)
    }

    /**
     * Builds the column titles from the item-row layout. It hides the percent and value cells,
     * shows money columns with the currency on a second line, and inserts the row at index 0 so it
     * stays above any rows already added.
     */
    fun addHeaderRow() {
        val newTableRow: View = layoutInflater.inflate(R.layout.invoice_table_row, null)
        val txtIndex = newTableRow.findViewById<TextView>(R.id.txtIndex)
        val txtItemName = newTableRow.findViewById<TextView>(R.id.txtItemName)
        val txtQuantity = newTableRow.findViewById<TextView>(R.id.txtQuantity)
        val txtOffAmount = newTableRow.findViewById<TextView>(R.id.txtOff)
        val txtUnitPrice = newTableRow.findViewById<TextView>(R.id.txtUnitPrice)
        val txtTotal = newTableRow.findViewById<TextView>(R.id.txtTotal)
        newTableRow.findViewById<TextView>(R.id.txtOffPercent).visibility = View.GONE
        newTableRow.findViewById<TextView>(R.id.txtOffValue).visibility = View.GONE
        newTableRow.setBackgroundColor(ContextCompat.getColor(this, R.color.table_bg_color))
        txtIndex.text = "*"
        txtItemName.text = getString(R.string.table_col_name)
        txtQuantity.text = getString(R.string.quantity)
        txtOffAmount.text = Html.fromHtml(getString(R.string.off) + "<br>(" + SupermarketApp.currency + ")")
        txtUnitPrice.text = Html.fromHtml(getString(R.string.table_col_unit_price) + "<br>(" + SupermarketApp.currency + ")")
        txtTotal.text = Html.fromHtml(getString(R.string.final_amount) + "<br>(" + SupermarketApp.currency + ")")
        // Same condition as in addRow, so the header and item rows keep the same columns.
        if (hideOff && !hasOff)
            txtOffAmount.visibility = View.GONE
        tableView.addView(newTableRow, 0)
    }



    /**
     * Appends one item or summary row; a summary row leaves unit price blank. Quantity shows the
     * unit beneath the number. Row 1 gets whiteNew and row 2 gets table_bg_color. The counter also
     * advances for the summary row.
     */
    fun addRow(rowStruct : ActivityInvoiceA4.InvoiceRow) {
        val newTableRow: View = layoutInflater.inflate(R.layout.invoice_table_row, null)
        val txtIndex = newTableRow.findViewById<TextView>(R.id.txtIndex)
        val txtItemName = newTableRow.findViewById<TextView>(R.id.txtItemName)
        val txtQuantity = newTableRow.findViewById<TextView>(R.id.txtQuantity)
        val txtOffAmount = newTableRow.findViewById<TextView>(R.id.txtOff)
        val txtUnitPrice = newTableRow.findViewById<TextView>(R.id.txtUnitPrice)
        val txtTotal = newTableRow.findViewById<TextView>(R.id.txtTotal)
        newTableRow.findViewById<TextView>(R.id.txtOffPercent).visibility = View.GONE
        newTableRow.findViewById<TextView>(R.id.txtOffValue).visibility = View.GONE
        txtIndex.text = rowNumber.toString() + ""
        txtItemName.text = rowStruct.name + ""
        txtOffAmount.text = "" + Html.fromHtml(PriceFormatter.format2(rowStruct.discountAmount))
        txtQuantity.text = Html.fromHtml(PriceFormatter.format2(rowStruct.quantity) + "<br>" + rowStruct.unit)
        if (!rowStruct.isSummary)
            txtUnitPrice.text = PriceFormatter.format2(rowStruct.price)
        txtTotal.text = PriceFormatter.format2(rowStruct.rowSum)
        if (rowNumber % 2 == 0)
            newTableRow.setBackgroundColor(ContextCompat.getColor(this, R.color.table_bg_color))
        else
            newTableRow.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteNew))
        rowNumber++


        MessageBar(self, tableView, "", 0, 4, getColorOf(R.color.white), false)
        if (hideOff && !hasOff)
            txtOffAmount.visibility = View.GONE
        tableView.addView(newTableRow)



    }

    /**
     * Draws lytInvoice, not lytAll, at its current laid-out size, so it needs a completed layout.
     * The timestamped name keeps earlier exports. The saved URI is handed to the delayed viewer.
     */
    fun exportInvoiceImage() {
        val lytALL = findViewById<LinearLayout>(R.id.lytInvoice)
        val width = lytALL.width
        val heigt = lytALL.height
        invoiceBitmap = Bitmap.createBitmap(width, heigt, Bitmap.Config.ARGB_8888)
        canvas = Canvas(invoiceBitmap)
        canvas!!.save()
        lytALL.draw(canvas!!)
        val name = "Invoice_" + AppUtils.getFileSafeTimestamp() + ".jpg"
        imageUri = ActivityInvoiceA4.imageSaver.save(self, invoiceBitmap, name)
        openImageDelayed(imageUri)
    }

    /**
     * Returns null while the view has no size. Otherwise it draws onto white and scales to the
     * paper width, re-read here so a width saved in the options dialog applies to the next print.
     */
    fun renderViewToBitmap(view: View?): Bitmap? {
        if (view!!.width == 0 || view.height == 0) return null
        val b = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.WHITE) // background مهم برای ESC/POS
        view.draw(c)
        paperWidth = SettingTable.getIntSettingOr("mini_invoice_paper_width", defaultPaperWidth)
        return scaleBitmap(b, paperWidth)
    }

    /**
     * Opens a fresh RFCOMM connection to the paired printer using the standard Serial Port Profile
     * UUID. It renders lytAll to a raster image and writes the encoded bytes in one write. Only
     * IOException becomes the printer-not-connected dialog; any other exception propagates out of
     * the printing thread.
     */
    fun printInvoice() {
        try {
            socket?.close()
            outputStream?.close()
            outputStream?.flush()
        } catch (e : Exception){
            e.printStackTrace()
        }
        Log.i("wqefrdqf3f3", "address = $printerAddress")
        // The bitmap is rendered on the calling thread before the worker starts, so the worker
        // only encodes and sends it.
        val bmp = renderViewToBitmap(lytAll)
        val printThread = Thread({
        try {
            val btAdapter = BluetoothAdapter.getDefaultAdapter()
            // The target device comes from the printer saved in PrinterSettings, not from the scan
            // activity's result intent.
            val pairedPrinter = PrinterSettings.savedPrinter()!!
            val btDevice = btAdapter.getRemoteDevice(pairedPrinter.address)
            val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            val btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(uuid)
            socket = btSocket
            // connect() blocks until connected or throws IOException, which is why this block runs
            // on its own thread.
            btSocket!!.connect()
            val os = btSocket.outputStream
            val encoder = ImageEncoder()
            // Converts the bitmap to a raster and then to printer command bytes, sent in a single
            // write.
            val raster = encoder.toRaster(bmp)
            val bytes = encoder.printImage(raster)
            Log.i("wqefrdqf3f3", "1")
            os?.flush()
            os!!.write(bytes)
            os.flush()
            Log.i("wqefrdqf3f3", "2")

        }  catch (e: IOException ) {
            // Dialogs must be shown on the UI thread, so the failure path posts through
            // runOnUiThread.
            runOnUiThread {
                val msg = getString(R.string.cant_find_device_msg)
                val ok = getString(R.string.printer_not_connected)
                AppDialogs.showTwoButtonDialogWithDefaults(this, msg, ok)
            }
        } finally{
            outputStream?.flush()
            socket?.close()
            outputStream?.close()
        }
        })
        printThread.start()
        val r = Thread({doNothing()})
        r.start()
    }

    /**
     * Uses one factor for both axes, so the aspect ratio holds. For a 1080x1500 view and newWidth
     * 570, the factor is about 0.528 and the result about 570x792. The source bitmap is recycled,
     * so callers must not use bm afterwards.
     */
    fun scaleBitmap(bm: Bitmap, newWidth: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = scaleWidth
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        val resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        bm.recycle()
        return resizedBitmap
    }

    /**
     * Fills the header texts, item table and footer totals for buySellId. It reads showSellerInfo,
     * hideOff and showPreviousDebt but does not load them, so onCreate must set those first.
     */
    fun loadInvoice(){
        rowNumber = 1

        // The result chooses the quantity column: input when true, output otherwise.
        val buySell = BuySellRepository.isDefaultBuyer(buySellId)
        showTax = BuySellRepository.hasTax(buySellId)
        buyerId = BuySellRepository.getBuyerIdValue(buySellId)
        sellerId = BuySellRepository.getSellerId(buySellId)
        var date = BuySellRepository.getDate(buySellId)
        txtBuyerName.text = getString(R.string.buyer) + " : " + PersonDao.getName(buyerId)
        if (PersonDao.getAddress(buyerId).length > 0){
            txtBuyerAdress.visibility = View.VISIBLE
            txtBuyerAdress.text = getString(R.string.buyer_address) + " : " + PersonDao.getAddress(buyerId)
        } else {
            txtBuyerAdress.visibility = View.GONE
        }

        // With seller info enabled, the line is filled only when sellerId is -1, from the
        // "seller_name" setting. For other sellers the view keeps its layout visibility.
        if (showSellerInfo){
            if (sellerId == -1L){
                txtSellerInfo.visibility = View.VISIBLE
                val sellerInfo = SettingTable.getStringSetting("seller_name", "")
                txtSellerInfo.text = getString(R.string.seller_info) + " : " + sellerInfo
            }
        }else {
            txtSellerInfo.visibility = View.GONE
        }

        // Pre-scan of the same rows. Any positive off or off_percent sets hasOff, which
        // addHeaderRow and addRow then use to keep or drop the discount column.
        if (hideOff) {
            val cursor =
                SupermarketApp.database.rawQuery("SELECT off , off_percent FROM in_out WHERE remove = 0 AND buy_sell_id = $buySellId", null)
            while (cursor.moveToNext()) {
                if (Extensions.getCursorDouble(cursor, "off") > 0)
                    hasOff = true
                if (Extensions.getCursorDouble(cursor, "off_percent") > 0)
                    hasOff = true
            }
            cursor.close()
        }
        addHeaderRow()
        // Only rows with remove = 0 are listed, in invoice_row_id order, which is the numbering
        // order addRow assigns.
        var query = "SELECT * FROM in_out WHERE remove = 0 AND buy_sell_id = $buySellId ORDER BY invoice_row_id"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        // itemSum totals the quantities, itemOff totals per-unit discount times quantity, and
        // itemSum2 totals the row sums; all three feed the summary row.
        var itemSum = 0.0
        var itemOff = 0.0
        var itemSum2 = 0.0


        while (cursor.moveToNext()) {
            val productId = Extensions.getCursorLong(cursor, "product_id")
            val skuId = Extensions.getCursorLong(cursor, "sku_id")
            val serviceId = Extensions.getCursorLong(cursor, "service_id")
            val obneTecId = Extensions.getCursorLong(cursor, "invoice_cost_id")
            val price = Extensions.getCursorDouble(cursor, "fee")
            var discountAmount = Extensions.getCursorDouble(cursor, "off")
            val offPercent = Extensions.getCursorDouble(cursor, "off_percent") // درصد تخفیف ردیف
            val tax = Extensions.getCursorDouble(cursor, "tax")
            val code = Extensions.getCursorString(cursor, "invoice_info")
            val isSub = Extensions.getCursorInt(cursor, "is_sub") == 1

            var quantity = 0.0
            if (buySell)
                quantity = Extensions.getCursorDouble(cursor, "input")
            else
                quantity = Extensions.getCursorDouble(cursor, "output")
            var name = Extensions.getCursorString(cursor, "name")
            var unit = Extensions.getCursorString(cursor, "unit")
            var name2 = ""
            var productCode = ""
            // Lookup order for the display name: product, then service, then invoice cost, then
            // SKU. The row's own name is used only when the lookup gives an empty string. The unit
            // keeps the row's value unless a branch replaces it.
            if (productId > 0) {
                name2 = ProductDao.getProductName(productId)
                productCode = ProductDao.getProductCode(productId)
                if (isSub)
                    unit = ProductDao.getUnitSub(productId)
                else
                    unit = ProductDao.getUnit(productId)
            } else if (serviceId > 0) {
                name2 = ServiceRepo.getName(serviceId)
                productCode = ""
                unit = ServiceRepo.getUnit(serviceId)
            } else if (obneTecId > 0) {
                name2 = ObneTecRepo.getName(obneTecId)
                productCode = ""
                unit = ObneTecRepo.getUnit(obneTecId)
            } else if (skuId > 0){
                name2 = ProductDao.getProductName(productId) + " " + SkuRepo.getName(skuId)
                productCode = ""
            }
            itemSum = AppUtils.sumPrecise(itemSum, quantity)
            var name3 = name2
            if (name3.length == 0)
                name3 = name
            // Worked row: fee 1000, off_percent 10, tax 9, quantity 2, showTax true. Discount is
            // 100, taxAmount is (1000−100)×9/100 = 81, rowSum is (1000−100+81)×2 = 1962, and
            // itemOff grows by 200. A positive percent replaces the stored off amount.
            if (offPercent > 0) // درصد تخفیف
                discountAmount = (offPercent / 100) * price
            itemOff = AppUtils.sumPrecise(itemOff, discountAmount * quantity)
            val taxAmount = if (showTax && tax > 0) AppUtils.sumPrecise(price, -discountAmount) * tax / 100 else 0.0
            val rowSum = AppUtils.sumPrecise(price, -discountAmount, taxAmount) * quantity
            itemSum2 += rowSum

            val row = ActivityInvoiceA4.InvoiceRow()
            row.wraper = tableView
            row.header = false
            row.name = name3
            row.unit = unit
            row.quantity = quantity
            row.price = price
            row.discountAmount =  discountAmount
            row.taxAmount = taxAmount
            row.rowSum = rowSum
            row.code = productCode
            row.info = code
            addRow(row)
        }
        cursor.close()
        // Summary row: isSummary leaves unit price blank. It carries the total quantity, total
        // discount and total of row sums.
        val row = ActivityInvoiceA4.InvoiceRow()
        row.wraper = tableView
        row.name = getString(R.string.sum)
        row.header = false
        row.isSummary = true
        row.quantity = itemSum
        row.discountAmount = itemOff
        row.rowSum = itemSum2
        addRow(row)

        val ledger = LedgerQueries.loadBuySell(buySellId)
        txtInvoiceNumber.text = getString(R.string.invoice_number) + " : " + ledger.invoiceNumberValue
        txtInvoiceTitle.text = SettingTable.getStringSetting("invoice_title", getString(R.string.invoice))

        val inoviceInfo = SettingTable.getStringSetting("invoice_info", "")
        // A one-character setting is treated like an empty one and hidden.
        if (inoviceInfo.length > 1){
            txtInvoicIDesc.visibility = View.VISIBLE
            txtInvoicIDesc.text = inoviceInfo
        } else {
            txtInvoicIDesc.visibility = View.GONE
        }

        val show = SettingTable.getBooleanSettingOr("show_invoice_info", false)
        if (show && ledger.invoiceNumber.length > 0){
            txtInvoiceInfo.text = ledger.invoiceNumber
            txtInvoiceInfo.visibility = View.VISIBLE
        } else {
            txtInvoiceInfo.visibility = View.GONE
        }

        //------- cheque and pay ------
        val chequeSum = ChequeRepository.getTotalForDeal(buySellId)
        // updatePay runs before getPay so the stored payment is current. Cheques for this deal are
        // then added to it.
        BuySellRepository.updatePay(buySellId)
        val payment = BuySellRepository.getPay(buySellId)
        val paidAmount = AppUtils.sumPrecise(chequeSum, payment)
        txtPay.text = getString(R.string.paid) + " : " + PriceFormatter.format2(paidAmount) + " " + SupermarketApp.currency
        //------- off ------
        var off = ledger.off
        // An invoice-level percent replaces the fixed off. With itemSum2 1962 and offPercent 5,
        // off is 98.1; with paidAmount 1000, remaining is 1962 − 1000 − 98.1 = 863.9.
        if (ledger.offPercent > 0){
            off = itemSum2 * ledger.offPercent / 100
        }
        var remaining = AppUtils.sumPrecise(itemSum2, -paidAmount, -off)
        if (off > 0) {
            txtOff.visibility = View.VISIBLE
            txtOff.text = getString(R.string.off) + " : " + PriceFormatter.format2(off) + " " + SupermarketApp.currency
        }else {
            txtOff.visibility = View.GONE
        }
        //------- previous debt ------
        if (showPreviousDebt){
            // Uses the balance of the larger of buyerId and sellerId. Example: seller is self,
            // balance 5000, remaining 863.9. The debt line shows 4136.1 and the final line shows
            // 5000. When the buyer is self, the balance's sign is flipped. If neither side is
            // self, remaining keeps the invoice figure.
            PersonDao.updateBalance(Math.max(buyerId, sellerId))
            val previousDebt = PersonDao.getBalance(Math.max(buyerId, sellerId))
            if (sellerId == Constants.SELF_PERSON_ID) {
                val paidData = AppUtils.sumPrecise(previousDebt, -remaining)
                txtPreviousDebt.text = getString(R.string.debt) + " : " + PriceFormatter.format2(paidData) + " " + SupermarketApp.currency
                remaining = previousDebt
            }else if (buyerId == Constants.SELF_PERSON_ID) {
                val paidData = AppUtils.sumPrecise(-previousDebt, -remaining)
                txtPreviousDebt.text = getString(R.string.debt) + " : " + PriceFormatter.format2(paidData) + " " + SupermarketApp.currency
                remaining = -previousDebt
            }

        } else {
            txtPreviousDebt.visibility = View.GONE
        }
        //------- total ------
        txtDate.text = getString(R.string.date_1) + " : " + date

        // Zero or more prints as remaining debt; a negative value prints as creditor with its
        // absolute value, so −250 shows 250.
        if (remaining >= 0) {
            txtLastSum.text = getString(R.string.remaining_debt) + " : " + PriceFormatter.format2(remaining) + " " + SupermarketApp.currency
        }
        else if (remaining < 0) {
            txtLastSum.text = getString(R.string.creditor) + " : " + PriceFormatter.format2(Math.abs(remaining)) + " " + SupermarketApp.currency
        }



        AppUtils.dismissSafely(dialog)
    }

    /**
     * Walks the tree depth-first, recursing into each ViewGroup and restyling each TextView. Each
     * call reloads bold, digits and size from SettingTable, overwriting the fields. The title gets
     * 1.2 times the size, so 12 becomes 14.4. Digit conversion rewrites the text, so it must
     * follow loadInvoice; text set later keeps its digits until the next call.
     */
    fun applyFontSettings(group: ViewGroup?) {
        val font = FontManager.miniInvoiceFont
        val typeface = font.getTypeface()
        boldText = SettingTable.getBooleanSettingOr("mini_invice_bold", false)
        persianNumbers = SettingTable.getBooleanSettingOr("mini_invice_fa_num", false)
        textSize = SettingTable.getFloatSettingOr("mini_invoice_text_size", AppUtils.getDimension(R.dimen.default_text_size2))


        for (i in 0 until group!!.childCount) {
            val child = group.getChildAt(i)
            when (child) {
                is ViewGroup -> {
                    applyFontSettings(child)
                }
                is TextView -> {
                    if (boldText)
                        child.setTypeface(typeface, Typeface.BOLD)
                    else
                        child.setTypeface(typeface)
                    if (persianNumbers)
                        child.text = AppUtils.toPersianDigits(child.text.toString())
                    else
                        child.text = AppUtils.normalizeDigits(child.text.toString())

                    if (child == txtInvoiceTitle)
                        child.textSize = (textSize * 1.2).toFloat()
                    else
                        child.textSize = textSize

                }
            }
        }
        // Invalidates lytAll even when called for a nested group.
        lytAll.invalidate()
    }

    /**
     * Request 1000 comes from onBluetoothClick. Cancel or any other result prints nothing, and
     * data is not read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            printInvoice()
        }
    }

    /**
     * Order matters. Views are bound and display flags read before loadInvoice, which relies on
     * them; applyFontSettings runs last so it restyles the filled text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_mini)
        buySellId = intent.getLongExtra("buy_sell_id", 0L)
        setHeaderTitle(getString(R.string.mini_invoice))
        showPreviousDebt = SettingTable.getBooleanSettingOr("show_previos_debt", false)
        hideOff = SettingTable.getBooleanSettingOr("hide_off", false)
        lytAll = findViewById(R.id.lytAll)
        txtInvoiceTitle = findViewById(R.id.txtInvoiceTitle)
        txtInvoiceInfo = findViewById(R.id.txtInvoiceInfo)
        txtInvoicIDesc = findViewById(R.id.txtInvoicIDesc)
        tableView = findViewById(R.id.tableView)
        txtBuyerName = findViewById(R.id.txtBuyerName)
        txtBuyerAdress = findViewById(R.id.txtBuyerAdress)
        txtDate = findViewById(R.id.txtDate)
        txtInvoiceNumber = findViewById(R.id.txtInvoiceNumber)
        txtSellerInfo = findViewById(R.id.txtSellerInfo)
        txtLastSum = findViewById(R.id.txtLastSum)
        txtPay = findViewById(R.id.txtPay)
        txtOff = findViewById(R.id.txtOff)
        lytHeader = findViewById(R.id.lytHeader)
        lytFooter = findViewById(R.id.lytFooter)
        txtPreviousDebt = findViewById(R.id.txtPreviousDebt)
        imgLogo = findViewById(R.id.imgLogo)
        lytAll.setBackgroundColor(ContextCompat.getColor(this, R.color.whiteNew))
        paperWidth = SettingTable.getIntSettingOr("mini_invoice_paper_width", defaultPaperWidth)
        val logo = SettingTable.getStringSetting("logo", "")
        if (logo.length > 1) {
            val logoBitmap = AppUtils.decodeBase64Image(logo)
            imgLogo.setImageBitmap(logoBitmap)
        }
        if (SettingTable.getBooleanSetting("mini_invoice_show_logo") && logo.length > 1) {
            imgLogo.visibility = View.VISIBLE
        } else {
            imgLogo.visibility = View.GONE
        }
        // Totals are refreshed before loadInvoice reads them.
        BuySellRepository.updateTotals(buySellId)
        PersonDao.updateBalance(Math.max(buyerId, sellerId))
        val mini = this
        // lytOptions opens the options dialog. lytSaveImage runs exportInvoiceImage. lytShare runs
        // onSaveClick, which writes and shares a cache JPEG. lytPrint starts the permission check
        // and the printer scan.
        findViewById<View>(R.id.lytOptions).setOnClickListener { view -> onPrintClick(mini, view) }
        findViewById<View>(R.id.lytSaveImage).setOnClickListener { view -> onShareClick(mini, view) }
        findViewById<View>(R.id.lytShare).setOnClickListener { view -> onSaveClick(mini, view) }
        findViewById<View>(R.id.lytPrint).setOnClickListener { view -> onBluetoothClick(mini, view) }
        textSize = SettingTable.getFloatSettingOr("mini_invoice_text_size", AppUtils.getDimension(R.dimen.default_text_size2))
        boldText = SettingTable.getBooleanSetting("mini_invice_bold")
        persianNumbers = SettingTable.getBooleanSetting("mini_invice_fa_num")
        showSellerInfo = SettingTable.getBooleanSetting("mini_invice_show_seller_info")
        loadInvoice()
        applyFontSettings(lytAll)
    }

    /**
     * Restyles again whenever the activity returns to the foreground, for example after the
     * scanner or the image viewer.
     */
    override fun onResume() {
        super.onResume()
        applyFontSettings(lytAll)
    }

    /**
     * Builds its controls at runtime into the dialog's lytAll container, after show() has been
     * called. The standard OK and cancel buttons are hidden. Each control writes its setting and
     * restyles the receipt at once.
     */
    fun showDisplayOptionsDialog() {
        val view = layoutInflater.inflate(R.layout.dialog, null)
        val dialog = AppDialogs.createStyledDialog(self, view)
        if (!isFinishing) dialog.show()
        val dialogTitle = view.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.text = getString(R.string.options)
        view.findViewById<View>(R.id.btnCancel).visibility = View.GONE
        view.findViewById<View>(R.id.btnOk).visibility = View.GONE
        val lytMain = view.findViewById<LinearLayout>(R.id.lytAll)
        lytMain.gravity = Gravity.CENTER

        val checkBoolean1 = FormViews.createCheckBox(self, lytMain, getString(R.string.merchant_logo), false, getColorOf(R.color.whiteNew), 1)
        val checkBoolean2 = FormViews.createCheckBox(self, lytMain, getString(R.string.bold), false, getColorOf(R.color.whiteNew), 1)
        val checkBoolean4 = FormViews.createCheckBox(self, lytMain, getString(R.string.show_as_persianNumbers), false, getColorOf(R.color.whiteNew), 1)
        val checkBooleanShowSellerInfo = FormViews.createCheckBox(self, lytMain, getString(R.string.show_seller_info), false, getColorOf(R.color.whiteNew), 1)
        // The logo box reads the stored setting directly. The other boxes mirror fields loaded in
        // onCreate.
        checkBoolean1.isChecked = SettingTable.getBooleanSettingOr("mini_invoice_show_logo", false)
        checkBoolean1.setOnCheckedChangeListener { btn, checked -> onShowLogoToggled(this, btn, checked) }
        checkBoolean4.isChecked = persianNumbers
        checkBoolean4.setOnCheckedChangeListener { buttonView, isChecked -> onFaNumToggled(this, buttonView, isChecked) }
        checkBooleanShowSellerInfo.isChecked = showSellerInfo
        checkBooleanShowSellerInfo.setOnCheckedChangeListener { buttonView, isChecked -> onSellerInfoToggled(this, buttonView, isChecked) }

        checkBoolean2.isChecked = boldText
        checkBoolean2.setOnCheckedChangeListener { buttonView, isChecked -> onBoldToggled(this, buttonView, isChecked) }

        // The spinner reports a position in FontManager.allFonts, and its selection starts at the
        // current receipt font's position in that list.
        val combo2 = MySpinner(self, lytMain, null, "", getString(R.string.font_name), null, ResultCallback { index -> onFontChangedIndex(this, index) }
        )
        for (i in FontManager.allFonts) {
            combo2.addItem(FontManager.allFonts.indexOf(i), i.getName())
        }
        val selectedFont = FontManager.miniInvoiceFont
        combo2.setItemToShow(FontManager.allFonts.indexOf(selectedFont))

        // Converts the current text size from pixels to sp for display. For example, 36 px at
        // scaledDensity 3 shows as 12.
        val pxSize = txtDate.textSize
        val scaledDensity = resources.displayMetrics.scaledDensity
        val spSize = pxSize / scaledDensity
        val text2 = MyEditText(self, lytMain, "", getString(R.string.text_size_title), false, 0, MyEditText.textType, 60, null, false, false, 0)
        val strText = PriceFormatter.format2(spSize)
        text2.setText(strText)
        text2.addWorkWatcher { onTextSizeEntered(text2, this) }

        val paperSize = MyEditText(self, lytMain, "", getString(R.string.seller_info_nots2), false, 0, MyEditText.textType, 60, null, false, false, 0)
        paperSize.createBtn(R.string.help, 0, listener = { view -> showSellerInfoHelp(this, view) })

        // Shows the stored raster width, or 570 when none is stored.
        val strPaperWidth = "" + SettingTable.getIntSettingOr("mini_invoice_paper_width", defaultPaperWidth)
        paperSize.setText(strPaperWidth)
        paperSize.addWorkWatcher { onPaperWidthEntered(paperSize) }

        // The OK button passes the text-size field text2 and the local dialog to
        // onPaperWidthConfirmed.
        MyBtn(self, lytMain, 0, getString(R.string.ok), 0, false, 0, 0f, 0f, 0, 0, null
        ) { onPaperWidthConfirmed(text2, this, dialog) }


        // Applied after every control exists, so the app font reaches all views in the dialog.
        AppUtils.applyFontToViews(view as ViewGroup)
    }

}
