/*
 * Lets a user load product rows from an .xls spreadsheet, review them as cards, drop unwanted ones
 * and then write them all into the local product and in_out tables. Each row of the first sheet
 * becomes a ProductItem, read by fixed zero-based column indexes; the list is filled on a
 * background thread by readExcelFile and shown by ProductAdapter. Tapping the bottom card while
 * the list is empty goes through openFilePicker, onActivityResult and importExcelFile; when the
 * list has items it goes to onSaveClicked. Saving runs saveImportedProducts in the background and
 * empties the list. The products list, expiryDateType and isSaving are shared between the UI
 * callbacks and that background work.
 */
package tools.excel

import app.account.AccountManager
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.card.MaterialCardView
import database.KeyValue
import database.TableOps
import dialog.DialogBuilder
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import app.marketer.PermissionManager
import app.media.BackgroundThenUi
import app.media.UriFileResolver
import network.JsonPostRequest
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import store.StoreTable
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyDateView
import tools.custom_views.MyRecyclerView
import tools.custom_views.MySpinner
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal

class ActivityImportProductsFromExel : SecureBaseActivity() {

    /**
     * Created in onCreate and set as the adapter's view; it is a lateinit, so any use before
     * onCreate throws.
     */
    lateinit var recyclerView: MyRecyclerView
    /**
     * The single shared list. readExcelFile appends to it, ProductAdapter reads it directly, card
     * taps remove from it, and saveImportedProducts drains it.
     */
    lateinit var products: ArrayList<ProductItem>

    /**
     * Created in onCreate. The setter is private so that only this class can replace it.
     */
    var adapter: ProductAdapter? = null
        private set
    /**
     * Set when a save starts and cleared in the UI callback after saveImportedProducts returns, so
     * repeated taps during a save do nothing.
     */
    private var isSaving = false
    /**
     * The first save tap only shows an information dialog and sets this flag; the next tap does
     * the real save.
     */
    private var infoShown = false
    /**
     * Shared by the import and save flows: each one stores its own loading or message dialog here
     * and dismisses it in its UI callback.
     */
    private var progressDialog: Dialog? = null

    /**
     * Column indexes are zero-based POI indexes, so column A is the name and column G (index 6) is
     * the buy price. Index 19 (column T) is the last one read.
     */
    private var nameColumn = 0
    private var codeColumn = 1
    private var barcodeColumn = 2
    private var unitColumn = 3
    private var unitSubColumn = 4
    private var inputQuantityColumn = 5
    private var buyPriceColumn = 6
    private var buyPriceSubColumn = 7
    private var sellPriceColumn = 8
    private var sellPrice2Column = 9
    private var sellPriceSubColumn = 10
    private var sellPriceSub2Column = 11
    private var inputAmountColumn = 12
    private var subPriceColumn = 13
    private var expiryDateColumn = 14
    private var invoiceInfoColumn = 15
    private var zaribColumn = 16
    private var minInventoryColumn = 17
    private var taxColumn = 18
    private var taxRateColumn = 19

    /**
     * Placed between each bold label and its value in the card text.
     */
    val separator = " : "

    /**
     * Starts as the Persian calendar type. The spinner dialog changes it, and every in_out row
     * written by saveImportedProducts stores it next to its expiry date.
     */
    private var expiryDateType = MyDateView.typePersian

    /**
     * Holds one spreadsheet row. Numbers start at 0.0 and strings at "", and these defaults are
     * what stays in place when a cell is missing or unreadable.
     */
    class ProductItem {

        var inputQuantity: Double = 0.0
        var buyPrice: Double = 0.0
        var buyPriceSub: Double = 0.0
        var sellPrice: Double = 0.0
        var sellPrice2: Double = 0.0
        var sellPriceSub: Double = 0.0
        var sellPriceSub2: Double = 0.0
        var inputAmount: Double = 0.0
        var subPrice: Double = 0.0
        var tax: Double = 0.0
        var taxRate: Double = 0.0
        var productName: String = ""
        var productCode: String = ""
        var barCode: String = ""
        var unit: String = ""
        var unitSub: String = ""
        var expiryDate: String = ""
        var invoiceInfo: String = ""
        var zarib: String = ""
        var minInventory: String = ""
    }

    // cell type 0 is numeric, 1 is string
    fun readDoubleCell(sheetRow: Row, columnIndex: Int): Double {
        try {
            val cell = sheetRow.getCell(columnIndex)
            if (cell!!.cellType == CellType.NUMERIC) {
                return cell.numericCellValue
            } else if (cell.cellType == CellType.STRING) {
                return AppUtils.parseDecimal(cell.stringCellValue)
            }
        } catch (ignore: Exception) {
        }

        return 0.0
    }

    /**
     * A numeric cell is truncated through BigDecimal to an integer string, so 12345678.0 gives
     * "12345678" rather than the "1.2345678E7" from Double.toString, and 12.7 gives "12". This
     * keeps codes and barcodes that are stored as numbers readable.
     */
    fun readStringCell(sheetRow: Row, columnIndex: Int): String {
        try {
            val cell = sheetRow.getCell(columnIndex)
            if (cell!!.cellType == CellType.NUMERIC) {
                return "" + BigDecimal(cell.numericCellValue).toBigInteger()
            } else if (cell.cellType == CellType.STRING) {
                return cell.stringCellValue
            }
        } catch (e: Exception) {
        }

        return ""
    }

    /**
     * Called inside BackgroundThenUi's heavy work. Each row the sheet iterator returns, including
     * any title row, becomes an item. An exception stops the loop, but items added before it stay
     * in products.
     */
    fun readExcelFile(excelFile: File?, type: String) {

        var excelFileInputStream: FileInputStream? = null
        try {

            excelFileInputStream = FileInputStream(excelFile)

            // The extension check comes after the stream is opened. Returning here still runs the
            // finally block, which closes the stream.
            if (type == "xlsx") {
                AppUtils.showToast(this, "فایل xlsx فعلا پشتیبانی نمیشود")
                return
            }

            // HSSFWorkbook parses only the older binary .xls format, which is why the xlsx case is
            // turned away above.
            val excelWorkBook: HSSFWorkbook
            excelWorkBook = HSSFWorkbook(excelFileInputStream)

            // Only the first sheet is read; any other sheets are ignored.
            val excelSheet = excelWorkBook.getSheetAt(0)
            val rowIterator = excelSheet.iterator()

            while (rowIterator.hasNext()) {

                val row = rowIterator.next()
                val productItem = ProductItem()

                productItem.productName = readStringCell(row, nameColumn)
                productItem.productCode = readStringCell(row, codeColumn)
                productItem.barCode = readStringCell(row, barcodeColumn)
                productItem.buyPrice = readDoubleCell(row, buyPriceColumn)
                productItem.buyPriceSub = readDoubleCell(row, buyPriceSubColumn)
                productItem.sellPrice = readDoubleCell(row, sellPriceColumn)
                productItem.sellPrice2 = readDoubleCell(row, sellPrice2Column)
                productItem.sellPriceSub = readDoubleCell(row, sellPriceSubColumn)
                productItem.sellPriceSub2 = readDoubleCell(row, sellPriceSub2Column)
                productItem.inputAmount = readDoubleCell(row, inputAmountColumn)
                productItem.subPrice = readDoubleCell(row, subPriceColumn)
                productItem.inputQuantity = readDoubleCell(row, inputQuantityColumn)

                productItem.unit = readStringCell(row, unitColumn)
                productItem.unitSub = readStringCell(row, unitSubColumn)
                productItem.expiryDate = readStringCell(row, expiryDateColumn)
                productItem.invoiceInfo = readStringCell(row, invoiceInfoColumn)
                productItem.zarib = readStringCell(row, zaribColumn)
                productItem.minInventory = readStringCell(row, minInventoryColumn)
                productItem.tax = readDoubleCell(row, taxColumn)
                productItem.taxRate = readDoubleCell(row, taxRateColumn)

                productItem.expiryDate = readStringCell(row, expiryDateColumn)

                // A value written with dashes reaches the cards and the in_out expiry_date column
                // with slashes instead.
                if (productItem.expiryDate.isNotEmpty() && productItem.expiryDate.contains("-")) {
                    productItem.expiryDate = productItem.expiryDate.replace("-", "/")
                }

                productItem.invoiceInfo = readStringCell(row, invoiceInfoColumn)

                // The list is changed off the UI thread. The adapter is told only afterwards, in
                // importExcelFile's UI callback.
                products.add(productItem)

            }

            // The finally block closes the stream again, and any exception from that second close
            // is swallowed.
            excelFileInputStream.close()

        } catch (e: Exception) {
            // Covers an unreadable workbook and any failure while reading rows.
            AppUtils.showToast(this, "error 7")
        } finally {
            try {
                excelFileInputStream?.close()
            } catch (ignore: Exception) {
            }
        }

    }

    /**
     * The file comes from the picked URI's path. When no file exists there, UriFileResolver builds
     * one from the URI, and a failure in that step only leaves the original missing file in place.
     * The type check then uses the extension of the resolved name: "products.xls" gives "xls" and
     * passes, while "products.csv" gives "csv" and shows err_102.
     */
    fun importExcelFile(excelFile: File, uri: Uri?) {

        var file = excelFile

        if (!file.exists()) {
            try {
                file = UriFileResolver.resolve(this, uri)
            } catch (ignore: Exception) {
            }
        }

        if (!file.exists()) {
            AppUtils.showMessage(this, R.string.err_411)
            return
        }

        val type = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
        if ("xls" != type && "xlsx" != type) {
            AppUtils.showMessage(this, R.string.err_102)
            return
        }

        progressDialog = AppUtils.createLoadingDialog(this)
        // The old list is cleared and the adapter told before the background read starts, so no
        // stale cards stay bound to items that are gone.
        products.clear()
        adapter!!.notifyDataSetChanged()
        val excel = file
        // The trailing lambda runs after readExcelFile returns. It refreshes the list, switches
        // the bottom button to "send", closes the loading dialog, asks for the expiry calendar
        // type and shows the item count.
        BackgroundThenUi(this, heavyWork = { readExcelFile(excel, type) }) {

            adapter!!.notifyDataSetChanged()

            bottomView.txtCenter.setText(R.string.send)
            AppUtils.dismissSafely(progressDialog)

            showSpinnerDialog()

            bottomView.txtTitleBottom.text = getString(R.string.count_column) +
                " : " + products.size + " " + getString(R.string.product)
        }

    }

    /**
     * Returns at once when AppUtils.checkStoragePermission reports no permission. Otherwise it
     * offers a generic openable any-type picker. When a vendor-specific PICK_DATA action resolves
     * on the device, the chooser is built around that action and the generic intent is added
     * through EXTRA_INITIAL_INTENTS, so both are listed. The result comes back to onActivityResult
     * under imagePickRequestCode.
     */
    fun openFilePicker() {
        var allowed = AppUtils.checkStoragePermission(self)
        if (!allowed) return
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*" //allows any file type

        val intent2 = Intent("com.sec.android.app.myfiles.PICK_DATA")
        intent2.addCategory(Intent.CATEGORY_DEFAULT)

        val chooserIntent: Intent = if (packageManager.resolveActivity(intent2, 0) != null) {
            //it means this device is samsung - so give him both options
            val chooser = Intent.createChooser(intent2, getString(R.string.choser))
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(intent))
            chooser
        } else {
            //it is probably not samsung device - so give only default option
            Intent.createChooser(intent, getString(R.string.choser))
        }


        try {
            // If no activity can handle the chooser, err_412 is shown instead of crashing.
            startActivityForResult(chooserIntent, ActivitySetting.imagePickRequestCode)
        } catch (e: ActivityNotFoundException) {
            AppUtils.showMessage(this, R.string.err_412)
        }
    }

    /**
     * This is an inner class, so it reads the activity's products list and strings directly, with
     * no copy of its own.
     */
    inner class ProductAdapter :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return ProductViewHolder(
                layoutInflater.inflate(R.layout.element_product_import_excel, viewGroup, false)
            )
        }

        inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val cardView: MaterialCardView = itemView.findViewById(R.id.cardView)
            val infoText: TextView = itemView.findViewById(R.id.infoText)

            val detailsLayout: LinearLayout = itemView.findViewById(R.id.detailsLayout)

            init {
                AppUtils.applyFontToViews(cardView)
            }

        }

        override fun getItemCount(): Int {
            return products.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindProduct(holder as ProductViewHolder, position)
        }

        /**
         * Builds one HTML string with bold labels, one field per line separated by <br>, and
         * renders it with Html.fromHtml. Prices go through PriceFormatter.format2, while tax rate
         * and tax value are shown as raw Double text.
         */
        fun bindProduct(holder: ProductViewHolder, position: Int) {
            val currentItem: ProductItem = products[position]

            val builder = StringBuilder()
            builder.append(AppUtils.wrapBold(getString(R.string.product_name)) + separator + currentItem.productName)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.product_code)) + separator + currentItem.productCode)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.barcode)) + separator + currentItem.barCode)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.buy_price)) + separator + PriceFormatter.format2(
                    currentItem.buyPrice
                ) + "   |   " + AppUtils.wrapBold(getString(R.string.small_prices)) + separator + PriceFormatter.format2(
                    currentItem.buyPriceSub
                )
            )
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.sell_price)) + separator + PriceFormatter.format2(
                    currentItem.sellPrice
                ) + "   |   " + AppUtils.wrapBold(getString(R.string.sell_price2)) + separator + PriceFormatter.format2(
                    currentItem.sellPrice2
                )
            )
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.sell_price_sub)) + separator + PriceFormatter.format2(
                    currentItem.sellPriceSub
                ) + "   |   " + AppUtils.wrapBold(getString(R.string.sell_price_sub2)) + separator + PriceFormatter.format2(
                    currentItem.sellPriceSub2
                )
            )
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.inventory)) + separator + PriceFormatter.format2(
                    currentItem.inputAmount
                )
            )
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.sub_price)) + separator + PriceFormatter.format2(
                    currentItem.subPrice
                )
            )
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.unit)) + separator + currentItem.unit + "   |   " + AppUtils.wrapBold(
                    getString(R.string.sub_unit)
                ) + separator + currentItem.unitSub
            )
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.expire_date)) + separator + currentItem.expiryDate)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.invoice_info)) + separator + currentItem.invoiceInfo)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.zarib)) + separator + currentItem.zarib)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.min_inventory_minimum)) + separator + currentItem.minInventory)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.tax_percent)) + separator + currentItem.taxRate)
                .append("<br>")
            builder.append(AppUtils.wrapBold(getString(R.string.tax_value)) + separator + currentItem.tax)
                .append("<br>")

            holder.infoText.text = Html.fromHtml(builder.toString())
            // The listener captures the item rather than the position, so the index is looked up
            // at click time. Removal is announced before the item is actually removed from the
            // list. The full refresh 460 ms later rebinds the remaining cards. The bottom count is
            // updated right away.
            holder.detailsLayout.setOnClickListener { view ->
                adapter!!.notifyItemRemoved(products.indexOf(currentItem))
                products.remove(currentItem)
                Handler().postDelayed({ adapter!!.notifyDataSetChanged() }, 460)

                bottomView.txtTitleBottom.text = getString(R.string.count_column) +
                    " : " + products.size + " " + getString(R.string.products)
            }

        }
    }

    /**
     * A POST request whose only parameters are the common ones from AppUtils.buildRequestParams
     * plus action and key. requestUploadInfo treats the response body as a URL.
     */
    class ExcelUploadRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) :
        JsonPostRequest(
            Request.Method.POST,
            "http://server.example/app/supermarket/actions.php",
            listener, errorListener
        ) {

        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.buildRequestParams()
            params["action"] = "getContactUs"
            params["key"] = "productExcelFileNew"

            return params
        }
    }

    /**
     * Shows a loading dialog and sends the request. The response is opened in a browser only when
     * its scheme is http or https, compared without case; any other response, or an exception
     * while parsing or launching it, shows err_300.
     */
    fun requestUploadInfo() {

        val progressDialog = AppUtils.createLoadingDialog(this)

        val listener = Response.Listener<String> { response: String? ->

            AppUtils.dismissSafely(progressDialog)

            try {
                val uri = Uri.parse(response)
                val scheme = uri.scheme
                if ("http".equals(scheme, ignoreCase = true) || "https".equals(scheme, ignoreCase = true)) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    startActivity(intent)
                } else {
                    AppUtils.showMessage(this, R.string.err_300)
                }
            } catch (ignore: Exception) {
                AppUtils.dismissSafely(progressDialog)
                AppUtils.showMessage(this, R.string.err_300)
            }

        }

        val errorListener = Response.ErrorListener { error: VolleyError ->
            AppUtils.showVolleyError(this, error)
            AppUtils.dismissSafely(progressDialog)
        }

        val request: Request<*> = ExcelUploadRequest(listener, errorListener)
        // Timeout 15000 ms, one retry, backoff multiplier 1, so the retry also waits up to 15 s.
        request.retryPolicy = DefaultRetryPolicy(
            15000, 1, 1f
        )
        SupermarketApp.addToRequestQueue(request, "")

    }

    /**
     * Runs inside BackgroundThenUi's heavy work. For each item it inserts one product row, then
     * adds up to two in_out rows and recalculates that product's inventory. The user name and the
     * Persian date-time are read once, so every row written in one save shares them.
     */
    fun saveImportedProducts() {

        val userName = AccountManager.getUserName()
        val dataTime = AppUtils.getPersianDateTime()

        val currentStoreId = StoreTable.getDefaultStoreId()

        for (currentItem in products) {

            // Taken per item and stored as both the insert time and the update time.
            val time = System.currentTimeMillis()

            // The id from TableOps.generateId is placed in the SQL text itself; all other values
            // are bound. That makes 17 placeholders, the literal '0' for the send-to-server
            // column, then 4 more, for 21 bound values in all. Doubles are bound as text, so
            // 1500.0 becomes "1500.0". The tax column receives taxRate, and the item's tax field
            // is only shown on the card. ProductDao.infoColumn gets "" and min_expire gets "0".
            SupermarketApp.database.execSQL(
                "INSERT INTO product (" +
                    "product_id " +  // 1
                    ", name " +  // 2
                    ", product_code " +  // 3
                    ", bar_code " +  // 4
                    ", buy_price " +  // 5
                    ", buy_price_sub " +  // 6
                    ", sell_price " +  // 7
                    ", sell_price2 " +  // 8
                    ", sell_price_sub " +  // 9
                    ", sell_price_sub2 " +  //10
                    ", unit " +  //11
                    ", unit_sub , " + //12
                    ProductDao.infoColumn + //13
                    ",invoice_info" +   //14
                    ",zarib" + //15
                    ",tax" + //16
                    ",min_inventory" + //17
                    ",min_expire" + //18
                    "," + ProductDao.sendToServerColumn + //19
                    "," + ProductDao.insertTimeColumn + //20
                    "," + ProductDao.updateTimeColumn //21
                    + "," + ProductDao.insertByUserColumn //22
                    + "," + ProductDao.updateByUserColumn + ") " //23
                    + "VALUES (" +
                    TableOps.generateId("product") +
                    ",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                    ",'0'" + // to server
                    ",?,?,?,?)",
                arrayOf<Any>(
                    currentItem.productName,
                    currentItem.productCode,
                    currentItem.barCode,
                    "" + currentItem.buyPrice,
                    "" + currentItem.buyPriceSub,
                    "" + currentItem.sellPrice,
                    "" + currentItem.sellPrice2,
                    "" + currentItem.sellPriceSub,
                    "" + currentItem.sellPriceSub2,
                    currentItem.unit,
                    currentItem.unitSub,
                    "",
                    currentItem.invoiceInfo,
                    currentItem.zarib,
                    "" + currentItem.taxRate,
                    currentItem.minInventory,
                    "0",
                    "" + time,
                    "" + time,
                    "" + userName,
                    "" + userName
                )
            )

            // This id links the in_out rows below and the inventory recalculation to the product.
            val productId = ProductDao.getNextProductId()

            //  import main input expire and entery price
            if (currentItem.inputAmount > 0) {
                val inOuts: ArrayList<KeyValue> = ArrayList()
                inOuts.add(
                    KeyValue(
                        "product_id", "" + productId
                    )
                )
                inOuts.add(KeyValue("store_id", "" + currentStoreId))
                inOuts.add(
                    KeyValue(
                        "input", "" + currentItem.inputAmount
                    )
                )
                inOuts.add(KeyValue("price", "" + currentItem.buyPrice))
                inOuts.add(KeyValue("expiry_date", "" + currentItem.expiryDate))
                inOuts.add(KeyValue("expiry_date_type", "" + expiryDateType))
                inOuts.add(
                    KeyValue(
                        InOutTable.dateTimeColumn, "" + dataTime
                    )
                )
                inOuts.add(KeyValue(InOutTable.sendToServerColumn, "0"))
                inOuts.add(
                    KeyValue(
                        InOutTable.infoColumn,
                        getString(R.string.balance_import_product)
                    )
                )

                // Each key-value pair becomes one column of the new in_out row.
                TableOps.insertRow(
                    "in_out",
                    inOuts,
                    true
                )

            }

            //  import sub input price
            if (currentItem.subPrice > 0) {
                val inOuts: ArrayList<KeyValue> = ArrayList()
                inOuts.add(
                    KeyValue(
                        "product_id", "" + productId
                    )
                )
                inOuts.add(KeyValue("store_id", "" + currentStoreId))
                inOuts.add(
                    KeyValue(
                        "input", "" + currentItem.inputAmount
                    )
                )
                inOuts.add(KeyValue("price", "" + currentItem.buyPriceSub))
                inOuts.add(KeyValue("expiry_date", "" + currentItem.expiryDate))
                inOuts.add(KeyValue("expiry_date_type", "" + expiryDateType))
                inOuts.add(
                    KeyValue(
                        InOutTable.dateTimeColumn, "" + dataTime
                    )
                )
                inOuts.add(KeyValue(InOutTable.sendToServerColumn, "0"))
                inOuts.add(
                    KeyValue(
                        InOutTable.infoColumn,
                        getString(R.string.balance_import_product)
                    )
                )
                inOuts.add(KeyValue("is_sub", "1"))

                TableOps.insertRow(
                    "in_out",
                    inOuts,
                    true
                )

            }

            // Runs after both optional in_out inserts, so the recalculation sees them.
            InventoryDao.recalculateProductInventory(productId)

        }

        // An empty list means the bottom card's next tap opens the file picker again.
        products.clear()

    }

    /**
     * Gated by infoShown on the first tap and by isSaving while a save is running. The UI callback
     * closes the message dialog, updates the hint, refreshes the now empty list, shows a
     * completion dialog and the count, and only then clears isSaving.
     */
    fun onSaveClicked() {

        if (!infoShown) {
            infoShown = true


            AppDialogs.showTwoButtonDialogWithDefaults(self,
                getString(R.string.informaion),
                getString(R.string.info_import_product)
            )


            return
        }

        if (isSaving) return

        isSaving = true
        progressDialog = AppUtils.createMessageDialog(this, false,
            getString(R.string.saving_info)
        )

        BackgroundThenUi(this, heavyWork = { saveImportedProducts() }) {

            AppUtils.dismissSafely(progressDialog)
            findViewById<TextView>(R.id.txtHint).setText(R.string.clear_list)
            adapter!!.notifyDataSetChanged()

            AppDialogs.showTwoButtonDialogWithDefaults(self,
                getString(R.string.success_finish),
                getString(R.string.export_keep_list)
            )
            bottomView.txtTitleBottom.text = getString(R.string.count_column) +
                " : " + products.size + " " + getString(R.string.products)

            isSaving = false
        }

    }

    /**
     * Builds a bottom sheet with two rows. One reopens the calendar-type dialog; the other calls
     * requestUploadInfo.
     */
    fun showOptionsDialog() {

        val bottomSheetDialog = DialogBuilder(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_options_product_excel, null)

        (view.findViewById<View>(R.id.txtHint) as TextView).text = getText(R.string.product_excel)

        val transition = view.findViewById<View>(R.id.transition) as LinearLayout


        AppUtils.addTitledRow(
            self, transition,
            getString(R.string.expire_date_calendar_type), getString(R.string.list_active_products)
        ) { showSpinnerDialog() }
        AppUtils.addTitledRow(
            self, transition,
            getString(R.string.product_upload_file), getString(R.string.product_excel_file_info)
        ) { requestUploadInfo() }

        AppUtils.showBottomSheet(self, bottomSheetDialog, view)

    }

    /**
     * The spinner listener sets position 1 to the Persian type and position 2 to the Gregorian
     * type; any other position leaves the type as it is. The item first shown is expiryDateType +
     * 1. The choice takes effect as soon as the spinner changes, so confirm only dismisses the
     * dialog.
     */
    fun showSpinnerDialog() {

        val dialogView = layoutInflater.inflate(R.layout.dialog_spinner, null)
        val alertDialog = AppDialogs.createStyledDialog(this, dialogView)

        // Keeps the dialog window from being attached to an activity that is finishing.
        if (!isFinishing) {
            alertDialog.show()
        }

        val transition = dialogView.findViewById<LinearLayout>(R.id.transition)

        val exportSpinner = MySpinner(this, transition) { pos: Int ->
            when (pos) {
                1 -> expiryDateType = MyDateView.typePersian
                2 -> expiryDateType = MyDateView.getTypeGregorian()
                else -> {
                }
            }
        }

        exportSpinner.appendItem(getString(R.string.jalali_date))
        exportSpinner.appendItem(getString(R.string.christian))
        exportSpinner.setHintAndDescText(getString(R.string.expire_date_calendar_type))
        exportSpinner.setPopupTitle(getString(R.string.expire_date_calendar_type))
        exportSpinner.isSelected = true
        exportSpinner.setItemToShow(expiryDateType + 1)

        val dialogTitle = dialogView.findViewById<TextView>(R.id.title)
        val btnCancel = dialogView.findViewById<TextView>(R.id.cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.confirm)

        dialogTitle.setText(R.string.select_calendar)
        btnConfirm.setText(R.string.ok)

        btnConfirm.setOnClickListener { alertDialog.dismiss() }

        // The layout's radio group is not used by this dialog, so it is hidden.
        dialogView.findViewById<View>(R.id.layoutRadioGroup).visibility = View.GONE

        AppUtils.applyFontToViews(dialogView as ViewGroup)
    }

    /**
     * Handles only imagePickRequestCode with RESULT_OK. A missing Intent shows err_300, and a
     * missing URI shows err_402.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (requestCode == ActivitySetting.imagePickRequestCode) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    AppUtils.showMessage(this, R.string.err_300)
                    return
                }

                val uri = data.data
                if (uri != null) {
                    val path = uri.path
                    // The raw URI path is tried as a file first, and importExcelFile falls back to
                    // resolving the URI when no file exists at that path.
                    importExcelFile(File(path), uri)
                } else {
                    AppUtils.showMessage(this, R.string.err_402)
                }
            }
        }
    }

    /**
     * Checks the add-product permission before building the screen, then wires the bottom bar and
     * the list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_excel)

        val role = PermissionManager._ADD_PRODUCT_PERMISSION
        if (PermissionManager.isDenied(role, 0L)) showErrorAndExit()

        disableRefresh()
        setHeaderTitle(getString(R.string.products_excel))

        recyclerView = findViewById(R.id.recyclerView)
        products = ArrayList()

        // The same card either opens the picker or saves, depending on whether the list is empty
        // at the moment it is tapped.
        bottomView.cardView.setOnClickListener { _ ->
            if (products.size == 0) {
                openFilePicker()
            } else {
                onSaveClicked()
            }
        }
        bottomView.txtCenter.setText(R.string.choose_file)

        bottomView.txtRight.setOnClickListener { showOptionsDialog() }

        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        // The adapter is created only after products is initialised, because getItemCount reads
        // that list.
        adapter = ProductAdapter()
        recyclerView.setAdapter(adapter)
    }
}
