/*
 * Exports report rows to a spreadsheet file on external storage and then offers to open or share
 * it. showColumnPicker lists the header row as checkboxes and fills the shared selected-column
 * list. Either format button reaches exportData, which stores the rows and format flag in this
 * object's fields, then runs writeWorkbookToFile and onExportFinished through BackgroundThenUi.
 * writeWorkbookToFile builds the sheet from those fields through buildWorkbook, and after a
 * successful save onExportFinished shows the open-or-share dialog. The rows, flag, progress dialog
 * and column list are singleton fields, so a second export started before the first ends
 * overwrites its state.
 */
package export

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import app.media.BackgroundThenUi
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import tools.AppDialogs
import tools.AppUtils
import tools.PriceFormatter

object ExcelExporter {
    /**
     * Rows of the current export, with row 0 as the header. exportData sets them and buildWorkbook
     * reads them, so exportData must run first.
     */
    private var exportRows: ArrayList<ExcelRow>? = null
    /**
     * Format chosen in exportData. writeWorkbookToFile uses it for the file extension and returns
     * false when it is true.
     */
    private var xlsxFlag = false
    /**
     * Loading dialog that onExportFinished dismisses. It is either the caller's dialog or one
     * created in exportData.
     */
    private var progressDialog: Dialog? = null
    /**
     * Source column indices to export. Because it is lateinit, reading it before showColumnPicker
     * or setSelectedColumns throws.
     */
    private lateinit var selectedColumes: ArrayList<Int>

    /**
     * Stores the rows and format in the shared fields, then hands the file write and the follow-up
     * to BackgroundThenUi. savedFlag carries writeWorkbookToFile's result from the task to
     * onExportFinished, which reads it after the task has set it.
     */
    fun exportData(
        activity: Activity,
        array: ArrayList<ExcelRow>,
        fileName: String,
        isXlsx: Boolean,
        dialog: Dialog?,
    ) {
        xlsxFlag = isXlsx
        exportRows = array

        // only the header row: nothing to report
        if (exportRows!!.size == 1) {
            // A size of 1 means only the header. The passed dialog is closed here because
            // onExportFinished, which would otherwise close it, never runs on this path.
            if (dialog != null) {
                AppUtils.dismissSafely(dialog)
            }
            AppUtils.showToast(activity, activity.getString(R.string.no_item_to_report))
            return
        }

        progressDialog = dialog ?: AppUtils.createLoadingDialog(activity)

        val savedFlag = Ref.BooleanRef()
        BackgroundThenUi(
            activity,
            { runExportTask(savedFlag, activity, fileName) },
            { onExportFinished(activity, savedFlag, fileName, isXlsx) },
        )
    }

    /**
     * Runs the write and records whether it saved. The ref is the only way the result reaches
     * onExportFinished.
     */
    private fun runExportTask(overwriteFlag: Ref.BooleanRef, activity: Activity, fileName: String) {
        overwriteFlag.element = writeWorkbookToFile(activity, fileName)
    }

    /**
     * Runs after the write. It clears the report screen's shared excelArray when called from that
     * screen and closes the progress dialog. Only after a successful save does it offer to open or
     * share the file.
     */
    private fun onExportFinished(
        activity: Activity,
        overwriteFlag: Ref.BooleanRef,
        fileName: String,
        isXlsx: Boolean,
    ) {
        if (activity is ActivityReportRoot) {
            ActivityReportRoot.excelArray.clear()
        }

        AppUtils.dismissSafely(progressDialog)

        if (overwriteFlag.element) {
            // Rebuilds the path with the same slash replacement as writeWorkbookToFile, so it
            // names the written file. For example, fileName "a/b" with isXlsx false gives the
            // export directory plus "a-b.xls".
            val exportFilePath = SupermarketApp.getExportDirectory() + fileName.replace("/", "-") + if (isXlsx) ".xlsx" else ".xls"
            showShareDialog(activity, exportFilePath)
        }
    }

    /**
     * Opens the file through a FileProvider content URI whose authority is the package name plus
     * ".provider", and grants the viewer read access. Any exception, including having no app to
     * handle the intent, is shown as a toast with its message.
     */
    private fun openExcelFile(activity: Activity, exportFilePath: String?) {
        try {
            val fileUri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".provider",
                File(exportFilePath),
            )
            val openIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.ms-excel")
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            activity.startActivity(openIntent)
        } catch (ex: Exception) {
            AppUtils.showToast(activity, activity.getString(R.string.error_open_excel) + "\n\n" + ex.message)
        }
    }

    /**
     * Offers the file to other apps through a chooser. The content URI is built before the
     * existence check, and a missing file shows a message instead of the chooser.
     */
    private fun shareExcelFile(activity: Activity, exportFilePath: String?) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        val contentUri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".provider",
            File(exportFilePath),
        )
        if (File(exportFilePath).exists()) {
            shareIntent.type = "application/vnd.ms-excel"
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_excel_file)))
        } else {
            AppUtils.showMessage(activity, 2131952507)
        }
    }

    /**
     * Keeps the selection in step with a checkbox. Boxing the index makes remove drop that value
     * rather than the element at that position: unchecking column 3 in [0, 1, 3] leaves [0, 1].
     * Order doesn't matter, because buildWorkbook only tests membership.
     */
    private fun onColumnToggled(index: Int, colums: CompoundButton, isChecked: Boolean) {
        val selection = getSelectedColumns()
        val value = Integer.valueOf(index)
        if (isChecked) {
            selection.add(value)
        } else {
            selection.remove(value)
        }
    }

    /**
     * Xlsx button path. The flag is set before the picker is dismissed so that onDialogDismissed
     * doesn't clear rows. That is the same list exportData has just stored as exportRows.
     */
    private fun startExport(
        overwriteFlag: Ref.BooleanRef,
        activity: Activity,
        rows: ArrayList<ExcelRow>,
        fileName: String,
        dialog: Dialog,
        view: View,
    ) {
        overwriteFlag.element = true
        progressDialog = AppUtils.createLoadingDialog(activity)
        exportData(activity, rows, fileName, true, progressDialog)
        dialog.dismiss()
    }

    /**
     * Same as startExport but with the xls flag, the only format that writeWorkbookToFile goes on
     * to write.
     */
    private fun startExportXls(
        overwriteFlag: Ref.BooleanRef,
        activity: Activity,
        rows: ArrayList<ExcelRow>,
        fileName: String,
        dialog: Dialog,
        view: View,
    ) {
        overwriteFlag.element = true
        progressDialog = AppUtils.createLoadingDialog(activity)
        exportData(activity, rows, fileName, false, progressDialog)
        dialog.dismiss()
    }

    /**
     * Runs when the picker closes. If no format button set the flag, the rows are cleared.
     */
    private fun onDialogDismissed(
        overwriteFlag: Ref.BooleanRef,
        rows: ArrayList<ExcelRow>,
        dialogInterface: DialogInterface,
    ) {
        if (!overwriteFlag.element) {
            rows.clear()
        }
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove entries change the export
     * selection.
     */
    fun getSelectedColumns(): ArrayList<Int> {
        return selectedColumes
    }

    fun setSelectedColumns(value: ArrayList<Int>) {
        selectedColumes = value
    }

    /**
     * Asks whether to open or share the saved file. The default action opens it and the alternate
     * action shares it.
     */
    fun showShareDialog(activity: Activity, exportFilePath: String?) {
        AppDialogs.showTwoButtonDialogAltWithDefaults(
            activity,
            activity.getString(R.string.run_excel_file),
            activity.getString(R.string.run_excel_file_message),
            positive = activity.getString(R.string.run_excel),
            negative = activity.getString(2131953964),
            defaultAction = { openExcelFile(activity, exportFilePath) },
            altAction = { shareExcelFile(activity, exportFilePath) },
        )
    }

    /**
     * Builds the column picker with one checkbox per cell of array[0], so array must be non-empty.
     * It returns early without storage permission, and every column starts out selected.
     */
    fun showColumnPicker(activity: Activity, array: ArrayList<ExcelRow>, fileName: String, dialog: Dialog?) {
        if (!AppUtils.checkStoragePermission(activity)) {
            return
        }

        val content = activity.layoutInflater.inflate(R.layout.dialog_report_columns, null)
        val dialogColumn = AppDialogs.createStyledDialog(activity, content)
        // The dialog is shown only while the activity isn't finishing. The views are still wired
        // up in either case.
        if (!activity.isFinishing) {
            dialogColumn.show()
        }

        val layContainer = content.findViewById<LinearLayout>(R.id.option_container)
        val tvTitle = content.findViewById<TextView>(R.id.dialogConfirmTitle)
        val tvSubject = content.findViewById<TextView>(R.id.dialogConfirmMessage)
        val btnXlsx = content.findViewById<TextView>(R.id.btn_confirm)
        val btnXls = content.findViewById<TextView>(R.id.btn_altion)

        tvTitle.setText(R.string.report_columns)
        tvSubject.setText(R.string.select_report_columns)
        btnXlsx.setText(R.string.to_xlsx)
        btnXls.setText(R.string.to_xls)

        // A fresh list for each picker, so selections from an earlier picker don't carry over.
        setSelectedColumns(ArrayList())
        getSelectedColumns().clear()

        val columCount = array[0].getCells().size
        for (columnIndex in 0 until columCount) {
            val item = activity.layoutInflater.inflate(R.layout.item_check_box_share, null)
            val checkBox = item.findViewById<CheckBox>(R.id.check_box)
            // Header text may contain line breaks, and these become spaces in the checkbox label.
            checkBox.text = array[0].getCells()[columnIndex].getText().replace("\n", " ")
            checkBox.isChecked = true
            getSelectedColumns().add(columnIndex)
            val currentIndex = columnIndex
            checkBox.setOnCheckedChangeListener { checkBoxView, checked ->
                onColumnToggled(currentIndex, checkBoxView, checked)
            }
            layContainer.addView(item)
        }

        // Shared by both buttons and the dismiss listener. A button sets it before dismissing, so
        // the rows survive the dismissal.
        val overwriteFlag = Ref.BooleanRef()
        // The xlsx button goes through ExportClickListener and confirmExport to startExport. The
        // xls button calls startExportXls directly.
        btnXlsx.setOnClickListener(ExportClickListener(overwriteFlag, activity, array, fileName, dialogColumn))
        content.findViewById<View>(R.id.btn_close_dialog).visibility = View.GONE
        btnXls.setOnClickListener { view -> startExportXls(overwriteFlag, activity, array, fileName, dialogColumn, view) }
        dialogColumn.setOnDismissListener { dialogInterface -> onDialogDismissed(overwriteFlag, array, dialogInterface) }
        AppUtils.applyFontToViews(content as ViewGroup)
    }

    /**
     * Public hook for ExportClickListener. It forwards to startExport, which exports with the xlsx
     * flag set.
     */
    fun confirmExport(
        overwriteFlag: Ref.BooleanRef,
        activity: Activity,
        rows: ArrayList<ExcelRow>,
        fileName: String,
        dialog: Dialog,
        view: View,
    ) {
        startExport(overwriteFlag, activity, rows, fileName, dialog, view)
    }

    /**
     * Always builds an HSSF (.xls) workbook from exportRows. Row 0 gets the filled header style
     * and later rows the plain one. Only selected columns are written, packed to the left: with
     * selection {0, 2}, source column 2 lands in sheet column 1.
     */
    fun buildWorkbook(): Workbook {
        val wb = HSSFWorkbook()
        val headerStyle = wb.createCellStyle()
        headerStyle.fillForegroundColor = 54.toShort()
        headerStyle.fillPattern = FillPatternType.SOLID_FOREGROUND
        headerStyle.alignment = HorizontalAlignment.CENTER
        headerStyle.verticalAlignment = VerticalAlignment.BOTTOM
        headerStyle.wrapText = true

        val bodyStyle = wb.createCellStyle()
        bodyStyle.alignment = HorizontalAlignment.CENTER
        bodyStyle.verticalAlignment = VerticalAlignment.BOTTOM
        bodyStyle.wrapText = true

        val sheet = wb.createSheet("Sheet1")
        var rowCount = 0

        for (row in exportRows!!) {
            val excelRow = sheet.createRow(rowCount)
            var excelCellIndex = 0

            for (index in row.getCells().indices) {
                if (!getSelectedColumns().contains(index)) {
                    continue
                }

                // Every value is stored as a text cell. Numeric strings containing a decimal point
                // are first reformatted through PriceFormatter.format2.
                var cellValue = row.getCells()[index].getText() ?: ""
                if (AppUtils.isNumeric(cellValue) && cellValue.contains(".")) {
                    cellValue = PriceFormatter.format2(AppUtils.parseDecimal(cellValue))
                }

                // "<br>" markers become real line breaks, which display because both styles wrap
                // text.
                cellValue = cellValue.replace("<br>", "\n")
                val excelCell = excelRow.createCell(excelCellIndex)
                excelCell.setCellValue(cellValue)
                if (rowCount == 0) {
                    excelCell.cellStyle = headerStyle
                } else {
                    excelCell.cellStyle = bodyStyle
                }
                // Width is set on each pass, so every written column ends up with the same fixed
                // width.
                sheet.setColumnWidth(excelCellIndex, 3750)
                excelCellIndex++
            }

            rowCount++
        }

        return wb
    }

    fun isExternalStorageWritable(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    fun isExternalStorageReadOnly(): Boolean = Environment.MEDIA_MOUNTED_READ_ONLY == Environment.getExternalStorageState()

    /**
     * Writes the workbook into the export directory and returns true only if the write finished.
     * It checks the storage state, builds the file name and rejects the xlsx flag before doing
     * anything else. The stream is opened in its own try, so a failed open returns before any
     * workbook is built. fileName must be non-null.
     */
    fun writeWorkbookToFile(activity: Activity, fileName: String?): Boolean {
        var os: FileOutputStream? = null
        var didSave = false

        if (!isExternalStorageWritable() || isExternalStorageReadOnly()) {
            AppUtils.showMessage(activity, R.string.ext_storage_not_writable)
            return false
        }

        val filePath = SupermarketApp.getExportDirectory()
        // Slashes become dashes, matching the name that onExportFinished rebuilds.
        val filename = fileName!!.replace("/", "-") + if (xlsxFlag) ".xlsx" else ".xls"
        val file = File(File(filePath), filename)

        if (xlsxFlag) {
            AppUtils.showToast(activity, "فایل xlsx فعلا پشتیبانی نمیشود")
            return false
        }

        try {
            os = FileOutputStream(file)
        } catch (e: IOException) {
            AppUtils.showToast(activity, activity.getString(R.string.is_open_file) + "\n" + e.message)
            return false
        } catch (e: Exception) {
            AppUtils.showMessage(activity, R.string.generic_error)
            return false
        }

        try {
            val wb = buildWorkbook()
            wb.write(os)
            didSave = true
        } catch (e: IOException) {
            AppUtils.showToast(activity, activity.getString(R.string.is_open_file) + "\n" + e.message)
        } catch (e: Exception) {
            AppUtils.showMessage(activity, R.string.generic_error)
        } finally {
            try {
                os?.close()
            } catch (ignored: Exception) {
            }
        }

        return didSave
    }
}
