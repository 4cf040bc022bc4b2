/*
 * Lets the user pick an .xls spreadsheet and turns each row of its first sheet into a PersonRow on
 * a background thread. The rows are shown as cards, and tapping a card drops that row. Every
 * remaining row can then be written to the person table, along with a pay_recive row for any
 * nonzero opening amount. The bottom card button depends on arrayList: when the list is empty it
 * opens the file picker, otherwise it saves. Parsing and saving both go through BackgroundThenUi,
 * whose UI callback refreshes the adapter, the button text and the row count.
 */
package tools.excel

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.material.card.MaterialCardView

import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal

import app.media.BackgroundThenUi
import app.media.Constants
import app.media.UriFileResolver

import database.KeyValue
import database.TableOps
import database.TableSchema

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row

import payment.PayReceiveTable

import app.account.AccountManager
import app.marketer.PermissionManager as Permissions
import app.person.balance.PersonDao

import dialog.DialogBuilder

import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class ActivityImportPersonFromExel : SecureBaseActivity() {

    /**
     * Set while savePersons runs in the background, so that further save taps are ignored until
     * finishWork clears it.
     */
    private var importing = false

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: PersonAdapter
    /**
     * Holds the rows waiting to be imported and is shared by the adapter, readExcel and
     * savePersons (both on the background thread) and the card click handler. Its size decides
     * whether the bottom button picks a file or saves.
     */
    lateinit var arrayList: ArrayList<PersonRow>
    /**
     * Holds the loading dialog from onFileSelected or the message dialog from onSaveClick,
     * whichever was created last, so the finishing callback can dismiss it.
     */
    private var progressDialog: Dialog? = null
    /**
     * The first save tap only shows a warning dialog and sets this flag, and the next tap does the
     * real save. Nothing resets it, so the warning appears once per activity instance.
     */
    private var warningShown = false


    // row object
    class PersonRow {
        var name: String = ""
        var phone: String = ""
        var address: String = ""
        /**
         * Signed opening balance. savePersons turns a positive value into a payment in one
         * direction and a negative value into the reverse; zero adds no payment row.
         */
        var amount: Double = 0.0
        var economicCode: String = ""
        var nationalCode: String = ""
        var postalCode: String = ""
        var extraCode: String = ""
        var birthday: String = ""
    }


    // separator
    val separator = " : "


    // columns
    private var nameColumn = 0
    /**
     * Zero-based sheet columns: name is column A, amount is B, then phone, address, economic code,
     * national code, postal code, birthday and extra code fill C through I.
     */
    private var amountColumn = 1
    private var phoneColumn = 2
    private var addressColumn = 3
    private var economicCodeColumn = 4
    private var nationalCodeColumn = 5
    private var postalCodeColumn = 6
    private var birthdayColumn = 7
    private var extraCodeColumn = 8


    inner class PersonAdapter : RecyclerView.Adapter<PersonAdapter.PersonViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
            val view = layoutInflater.inflate(R.layout._layout_box, parent, false)
            return PersonViewHolder(view)
        }

        override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
            this.bindPersonView(holder, position)
        }


        override fun getItemCount(): Int {
            return arrayList.size
        }

        /**
         * Builds an HTML string of bold labels and values, one field per line, except that balance
         * and economic code share a line split by a bar. Html.fromHtml then renders the string.
         */
        private fun bindPersonView(viewHolder: PersonViewHolder, position: Int) {
            val `object` = arrayList[position]
            val content = StringBuilder()
            content.append(AppUtils.wrapBold(getString(R.string.name))).append(separator).append(`object`.name).append("<br>")
                    .append(AppUtils.wrapBold(getString(R.string.phone))).append(separator).append(`object`.phone).append("<br>")
                    .append(AppUtils.wrapBold(getString(R.string.address))).append(separator).append(`object`.address).append("<br>")
                    .append(AppUtils.wrapBold(getString(R.string.blance))).append(separator).append(PriceFormatter.format2(`object`.amount)).append("   |   ")
                    .append(AppUtils.wrapBold(getString(R.string.economic_code))).append(separator).append(`object`.economicCode).append("<br>")
                    .append(AppUtils.wrapBold(getString(R.string.national_code))).append(separator).append(`object`.nationalCode).append("<br>")
                    .append(AppUtils.wrapBold(getString(R.string.postal_code))).append(separator).append(`object`.postalCode).append("<br>")
                    .append(AppUtils.wrapBold(getString(R.string.birthday))).append(separator).append(`object`.birthday).append("<br>")
                    .append(AppUtils.wrapBold(getString(R.string.person_code))).append(separator).append(`object`.extraCode).append("<br>")

            viewHolder.textView.text = Html.fromHtml(content.toString())
            viewHolder.layout.setOnClickListener {
                // The index is looked up when the click happens instead of using the bound
                // position, because earlier removals shift positions. A negative index means the
                // row is already gone, so no removal is notified.
                val index = arrayList.indexOf(`object`)
                if (index >= 0) mAdapter.notifyItemRemoved(index)
                arrayList.remove(`object`)
                // Emptying the list turns the bottom button back into a file picker, which matches
                // the size check in onCreate's click handler.
                if (arrayList.size == 0)
                    bottomView.txtCenter.setText(R.string.set_file)
                bottomView.txtTitleBottom.text = getString(R.string.sum) + " : " + arrayList.size + " " + getString(R.string.persons)
            }
        }

        inner class PersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textView: TextView = view.findViewById(R.id.txtDetails)
            val layout: LinearLayout = view.findViewById(R.id.layRoot)

            private val card: MaterialCardView = view.findViewById(R.id.card_view)

            init {
                (view.findViewById<View>(R.id.txtTitle) as TextView).text = getText(R.string.contacts)
                AppUtils.applyFontToViews(card)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_add)

        if (Permissions.isDenied(Permissions._ADD_PERSON_PERMISSION, 0L))
            showErrorAndExit()

        setHeaderTitle(getString(R.string.importExcel))
        disableRefresh()
        recyclerView = findViewById<View>(R.id.recyclerView) as MyRecyclerView
        arrayList = ArrayList()
        // The same button either picks a file or saves, depending on whether rows are loaded.
        bottomView.cardView.setOnClickListener {
            if (arrayList.size == 0) {
                pickExcelFile()
            } else {
                onSaveClick()
            }
        }
        bottomView.txtCenter.setText(R.string.set_file)
        bottomView.txtRight.setOnClickListener {
            showInfoDialog()
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = PersonAdapter()
        recyclerView.setAdapter(mAdapter)

    }


    /**
     * Returns early when storage permission is missing. The chooser is built on an
     * ACTION_GET_CONTENT intent that accepts any MIME type. If an activity resolves the extra pick
     * action, that action becomes the chooser target and the generic intent is offered as an
     * initial alternative. The result arrives in onActivityResult under imagePickRequestCode.
     */
    fun pickExcelFile() {
        if (!AppUtils.checkStoragePermission(self))
            return
        // getContent
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE)
        getContentIntent.type = "*/*"
        // My Files picker
        val myFilesIntent = Intent("com.sec.android.app.myfiles.PICK_DATA")
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT)
        val chooser: Intent
        if (packageManager.resolveActivity(myFilesIntent, 0) != null) {
            chooser = Intent.createChooser(myFilesIntent, getString(R.string.select_image_from))
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(getContentIntent))
        } else
            chooser = Intent.createChooser(getContentIntent, getString(R.string.select_image_from))

        try {
            startActivityForResult(chooser, ActivitySetting.imagePickRequestCode)
        } catch (ex: ActivityNotFoundException) {
            AppUtils.showMessage(this, R.string.device_not_supported)
        }

    }

    /**
     * Runs on the background thread. Only the .xls format is read, through HSSFWorkbook; for xlsx
     * it shows a toast and adds nothing. Each row the sheet iterator yields becomes one PersonRow
     * appended to arrayList, and missing or unreadable cells become empty strings or 0.0.
     */
    fun readExcel(excelFile: File?, fileExt: String) {
        if (fileExt == "xlsx") {
            AppUtils.showToast(this, "فایل xlsx فعلا پشتیبانی نمیشود")
            return
        }
        // use closes the input stream once the workbook has loaded. The workbook itself is closed
        // after the loop.
        val workBook = FileInputStream(excelFile).use { HSSFWorkbook(it) }
        val excelSheet = workBook.getSheetAt(0)
        for (row in excelSheet) {
            val `object` = PersonRow()
            `object`.name = readStringCell(row, nameColumn)
            `object`.phone = readStringCell(row, phoneColumn)
            `object`.address = readStringCell(row, addressColumn)
            `object`.amount = readNumericCell(row, amountColumn)
            `object`.economicCode = readStringCell(row, economicCodeColumn)
            `object`.extraCode = readStringCell(row, extraCodeColumn)
            `object`.nationalCode = readStringCell(row, nationalCodeColumn)
            `object`.birthday = readStringCell(row, birthdayColumn)
            `object`.postalCode = readStringCell(row, postalCodeColumn)

            arrayList.add(`object`)
        }

        workBook.close()

    }

    /**
     * A File built from a content URI's path usually does not exist, so UriFileResolver is tried
     * next. Any failure there is swallowed and then caught by the second exists check.
     */
    fun onFileSelected(file: File, uri: Uri?) {
        var file = file
        if (!file.exists()) {
            try {
                file = UriFileResolver.resolve(this, uri)
            } catch (e: Exception) {
            }

        }
        if (!file.exists()) {
            AppUtils.showMessage(this, R.string.path_not_found)
            return
        }

        val uriFile = Uri.fromFile(file)
        // The extension comes from the file URI string; for example, a path ending in people.xls
        // gives xls. Anything other than xls or xlsx stops here, and xlsx is stopped later inside
        // readExcel.
        val fileExt = MimeTypeMap.getFileExtensionFromUrl(uriFile.toString())
        if (fileExt != "xls" && fileExt != "xlsx") {
            AppUtils.showMessage(this, R.string.invalid_file)
            return
        }
        progressDialog = AppUtils.createLoadingDialog(this)
        // Earlier rows are discarded before parsing, so choosing a new file replaces the list
        // instead of adding to it.
        arrayList.clear()
        mAdapter.notifyDataSetChanged()

        bottomView.txtCenter.setText(R.string.wait_please)

        val excelFile = file
        val finalExt = fileExt
        // finishWork runs after readExcel returns. It redraws the list, labels the button as save
        // and shows the new row count.
        BackgroundThenUi(this,
            heavyWork = { readExcel(excelFile, finalExt) },
            finishWork = {
                mAdapter.notifyDataSetChanged()
                bottomView.txtCenter.setText(R.string.save)
                AppUtils.dismissSafely(progressDialog)
                bottomView.txtTitleBottom.text = getString(R.string.sum) + " : " + arrayList.size + " " + getString(R.string.person_count)
            }
        )
    }


    /**
     * A numeric cell is returned as it is, a text cell goes through AppUtils.parseDecimal, and
     * other cell types give 0.0. For an undefined cell, getCell returns null, and the exception
     * that follows also yields 0.0.
     */
    fun readNumericCell(row: Row, columnIndex: Int): Double {
        try {
            val cell = row.getCell(columnIndex)
            return when (cell.getCellType()) {
                CellType.NUMERIC -> cell.getNumericCellValue()
                CellType.STRING -> AppUtils.parseDecimal(cell.getStringCellValue())
                else -> 0.0
            }
        } catch (ignore: Exception) {
        }

        return 0.0
    }

    /**
     * Numeric cells are cut to their integer part through BigDecimal, so 12345.0 gives "12345"
     * with no exponent or decimal point and 3.7 gives "3". Text cells pass through unchanged, and
     * other types or missing cells give an empty string.
     */
    fun readStringCell(row: Row, columnIndex: Int): String {
        try {
            val cell = row.getCell(columnIndex)
            when (cell.getCellType()) {
                CellType.NUMERIC -> return "" + BigDecimal(cell.getNumericCellValue()).toBigInteger()
                CellType.STRING -> return cell.getStringCellValue()
                else -> {}
            }
        } catch (ignore: Exception) {
        }

        return ""
    }


    /**
     * Posts PersonExcelRequest and treats the response body as a URI to open with ACTION_VIEW. If
     * that fails, a not-found message is shown. The retry policy allows a 15-second timeout, one
     * retry and a backoff multiplier of 1.
     */
    fun sendPersonsRequest() {
        val progressDialog = AppUtils.createLoadingDialog(this)
        val request = PersonExcelRequest(Response.Listener<String> { response ->
            AppUtils.dismissSafely(progressDialog)
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response)))
            } catch (ex: Exception) {
                AppUtils.dismissSafely(progressDialog)
                AppUtils.showMessage(this, R.string.not_found)
            }
        }, Response.ErrorListener { error ->
            AppUtils.showVolleyError(this, error)
            AppUtils.dismissSafely(progressDialog)
        })
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Runs on the background thread. Each row becomes one person insert with a generated id and
     * the eight user fields bound as parameters. The must-update flag is '1', the removed and
     * sent-to-server flags are '0', and insert and update share one millisecond timestamp and the
     * current user name. The list is cleared at the end, so the UI count shows zero.
     */
    fun savePersons() {
        val userName = AccountManager.getUserName()
        for (`object` in arrayList) {
            val time = System.currentTimeMillis()
            // The column order must match the bound array below: name, phone, address, postal
            // code, national code and birthday, then economicCode into code_eghtesadi and
            // extraCode into code_shenase_meli.
            val query = ("INSERT INTO person (person_id , name , phone,address,postal_code," + PersonDao.nationalCodeColumn + ",birthday,code_eghtesadi,code_shenase_meli," + TableSchema.getMustUpdateKeyName() + "," + PersonDao.removeColumn + "," + PersonDao.sendToServerColumn + "," + PersonDao.insertTimeColumn + "," + PersonDao.updateTimeColumn + "," + PersonDao.insertByUserColumn + "," + PersonDao.updateByUserColumn + ") VALUES (" +
                    TableOps.generateId("person") + ",?,?,?,?,?,?,?,?,'1','0','0','" + time + "','" + time + "','" + userName + "','" + userName + "')")
            SupermarketApp.database.execSQL(query, arrayOf<Any>(`object`.name, `object`.phone, `object`.address, `object`.postalCode, `object`.nationalCode, `object`.birthday, `object`.economicCode, `object`.extraCode))
            // A positive amount records payer SELF_PERSON_ID and receiver PersonDao.tableId, with
            // the balance label. A negative amount swaps payer and receiver, stores the absolute
            // value and uses the bedehi label; for example, -2500.0 is stored as 2500.0.
            if (`object`.amount > 0) {
                val params = ArrayList<KeyValue>()
                params.add(KeyValue("receiver_id", "" + PersonDao.tableId))
                params.add(KeyValue("payer_id", "" + Constants.SELF_PERSON_ID))
                params.add(KeyValue("amount", "" + `object`.amount))
                params.add(KeyValue(PayReceiveTable.dateTimeColumn, "" + AppUtils.getPersianDateTime()))
                params.add(KeyValue(PayReceiveTable.sendToServerColumn, "0"))
                params.add(KeyValue(PayReceiveTable.infoColumn, getString(R.string.blance)))
                params.add(KeyValue(PayReceiveTable.insertByUserColumn, userName))
                params.add(KeyValue(PayReceiveTable.updateByUserColumn, userName))
                TableOps.insertRow("pay_recive", params, true)
            } else if (`object`.amount < 0) {
                val params = ArrayList<KeyValue>()
                params.add(KeyValue("receiver_id", "" + Constants.SELF_PERSON_ID))
                params.add(KeyValue("payer_id", "" + PersonDao.tableId))
                params.add(KeyValue("amount", "" + Math.abs(`object`.amount)))
                params.add(KeyValue(PayReceiveTable.dateTimeColumn, "" + AppUtils.getPersianDateTime()))
                params.add(KeyValue(PayReceiveTable.sendToServerColumn, "0"))
                params.add(KeyValue(PayReceiveTable.infoColumn, getString(R.string.bedehi)))
                params.add(KeyValue(PayReceiveTable.insertByUserColumn, userName))
                params.add(KeyValue(PayReceiveTable.updateByUserColumn, userName))
                TableOps.insertRow("pay_recive", params, true)
            }

        }
        arrayList.clear()
    }


    fun onSaveClick() {

        if (!warningShown) {
            warningShown = true
            AppDialogs.showTwoButtonDialogWithDefaults(
                self,
                getString(R.string.warning_title),
                getString(R.string.error_import1)
            )
            return
        }

        // Prevents a second background save from starting while one is still running.
        if (importing) return

        importing = true

        progressDialog = AppUtils.createMessageDialog(this, false, getString(R.string.error_import2))

        // After saving, the now empty list is redrawn, the button goes back to file picking and a
        // completion dialog appears. importing is cleared only at the end.
        BackgroundThenUi(this,
            heavyWork = { savePersons() },
            finishWork = {
                AppUtils.dismissSafely(progressDialog)
                bottomView.txtCenter.setText(R.string.set_file)
                mAdapter.notifyDataSetChanged()
                AppDialogs.showTwoButtonDialogWithDefaults(
                    self,
                    getString(R.string.done_import),
                    getString(R.string.info_import2)
                )
                bottomView.txtTitleBottom.setText(getString(R.string.sum) + " : " + arrayList.size + " " + getString(R.string.person_count))
                importing = false
            }
        )
    }

    /**
     * Shows a bottom sheet with a note and one titled row, and tapping that row calls
     * sendPersonsRequest.
     */
    fun showInfoDialog() {
        val dialogBuilder = DialogBuilder(this)
        val layout = layoutInflater.inflate(R.layout._bottom_sheet_container, null)
        val txtTitle = layout.findViewById<TextView>(R.id.txtCenter)
        txtTitle.setText(getText(R.string.excel_home_note))
        val container = layout.findViewById<LinearLayout>(R.id.layContainer)
        AppUtils.addTitledRow(self, container, getString(R.string.text_info), getString(R.string.excel_info_popup)) {
            sendPersonsRequest()
        }
        AppUtils.showBottomSheet(self, dialogBuilder, layout)
    }

    /**
     * Reacts only to imagePickRequestCode results with RESULT_OK, so a cancelled pick does
     * nothing. A File is built from the URI path as a first guess, and the URI is passed along for
     * onFileSelected's fallback.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ActivitySetting.imagePickRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    AppUtils.showMessage(this, R.string.not_found)
                    return
                }
                val selectedFileUri = data.data
                if (selectedFileUri != null) {
                    onFileSelected(File(selectedFileUri.getPath()), selectedFileUri)
                } else {
                    AppUtils.showMessage(this, R.string.invalid_image)
                }
            }
        }
    }
}
