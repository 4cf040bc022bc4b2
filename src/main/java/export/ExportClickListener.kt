/*
 * Click handler for the column picker's xlsx button. It holds the picker's flag, rows, file name
 * and dialog and forwards the click to ExcelExporter.confirmExport.
 */
package export

import android.app.Activity
import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

class ExportClickListener(
    val overwriteFlag: Ref.BooleanRef,
    val activity: Activity,
    val rows: ArrayList<ExcelRow>,
    val fileName: String,
    val dialog: Dialog,
) : View.OnClickListener {
    override fun onClick(view: View) {
        ExcelExporter.confirmExport(overwriteFlag, activity, rows, fileName, dialog, view)
    }
}
