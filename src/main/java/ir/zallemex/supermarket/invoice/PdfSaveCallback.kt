/*
 * Handles the outcome of a PDF generation: on success it opens the share dialog for the file name,
 * and on failure it shows the exception message in a toast.
 */
package ir.zallemex.supermarket.invoice

import java.io.File
import media.PdfGenerator
import tools.AppDialogs
import tools.AppUtils

class PdfSaveCallback(
    private val activity: ActivityInvoiceA4,
    private val fileName: String
) : PdfGenerator.Callback {
    override fun onSaved(savedPDFFile: File) {
        AppDialogs.showPdfShareDialog(activity, fileName)
    }

    override fun onError(exception: Exception) {
        val message = "error" + "\n\n" + exception.message
        AppUtils.showToast(activity, message)
    }
}
