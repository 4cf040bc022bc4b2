/*
 * Renders a list of ExcelRow rows as table views sized like paper pages and exports them to a PDF
 * file. The caller fills the companion fields (rows, title, output path and whether to ask first)
 * before starting the activity. When showDialog is set, showExportDialog collects the title, text
 * size, orientation and columns; otherwise populateLayouts runs at once with every column.
 * populateLayouts builds one horizontal LinearLayout per row on the current page, then
 * measureAndAdjust and addPageView move overflowing rows onto new pages until each page fits. The
 * bottom bar button calls exportPdf, which draws each page view onto a PdfDocument page and writes
 * it through writeDocument.
 */
package tools

import app.account.AccountManager
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.rey.material.widget.CheckBox
import export.ExcelRow
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import tools.custom_views.BottomView
import tools.custom_views.MyEditText
import widgets.FormViews
import widgets.MessageBar

class ActivityPdf : AppCompatActivity() {
    /**
     * Font size passed to every TextView setter (scaled sp units), loaded from the saved setting
     * with a dimension fallback.
     */
    private var textSize = 0
    private var textColor = 0

    /**
     * Number of page views created so far; addHeaderRow reads it to skip the copied header on page
     * 1.
     */
    private var pageCount = 0
    private var evenColor = 0
    private var oddColor = 0

    /**
     * Indexes of the columns to print, despite the name; null means every column is printed.
     */
    private var selectedPages: ArrayList<Long>? = null

    /**
     * lytAll stacks one inflated page per page, lytPage is the fixed-size frame of the newest
     * page, and currentLyt is the cells container that new rows and measurements target.
     */
    lateinit var lytAll: LinearLayout
    lateinit var lytPage: LinearLayout
    lateinit var currentLyt: LinearLayout

    private var pageWidth = 0
    private var pageHeight = 0
    /**
     * Height-to-width factor of about √2: landscape divides the width by it, portrait multiplies.
     */
    private val ratio = 1.414
    /**
     * Set only after a successful write; once set, writeDocument skips writing and the existing
     * file is shared again.
     */
    private var outputFile: File? = null
    private var progressDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.setFarsiLocale(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdf_layout)
        lytAll = findViewById(R.id.items)
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        swipe.isEnabled = false
        val btnClose = findViewById<View>(R.id.btnClose)
        btnClose.setOnClickListener(View.OnClickListener { view ->
            closeActivity(this@ActivityPdf, view)
        })
        val size = SettingTable.instance.getIntSettingOr(
            "pdf_export_text_size_2",
            AppUtils.getDimension(R.dimen.constTextSize)
            .toInt())
        textSize = size
        textColor = ContextCompat.getColor(this, R.color.black)
        val title = findViewById<TextView>(R.id.title)
        title.text = getString(R.string.general_report)
        val bottomView = findViewById<BottomView>(R.id.bottom_view)
        bottomView.txtRight.visibility = View.GONE
        bottomView.txtHelp.visibility = View.GONE
        bottomView.txtCenter.text = getString(R.string.confirm_print)
        bottomView.cardView.setOnClickListener(View.OnClickListener { view ->
            exportClicked(this@ActivityPdf, view)
        })
        val outMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(outMetrics)
        pageWidth = outMetrics.widthPixels
        // Landscape by default: a 1080 px wide screen gives 1080 / 1.414 = 763 px page height.
        pageHeight = (pageWidth / ratio).toInt()
        if (showDialog) {
            showExportDialog()
        } else {
            populateLayouts()
        }
        AppUtils.applyFontToViews(findViewById<View>(R.id.pdf_root) as ViewGroup)
    }

    private fun populateLayouts()
    {
        pageCount = 0
        evenColor = Extensions.getActivityColor(this, R.color.lightGray)
        oddColor = ContextCompat.getColor(this, R.color.white)
        // The first page carries no moved row, so addPageView only points currentLyt at its cells
        // and returns.
        addPageView(null, 0)

        var rowNo = 0
        // Row 0 of arrayList is the header and shows the "no" label; data rows are then numbered
        // 1, 2, 3 and so on.
        for (row in arrayList) {
            val rowView = LinearLayout(this)
            rowView.orientation = LinearLayout.HORIZONTAL
            rowView.gravity = Gravity.CENTER
            val rowParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            rowView.layoutParams = rowParams
            // Cells are added from the last index down to 0, and the number column is appended
            // after them.
            var i = row.getCells().size - 1
            while (i >= 0) {
                // A column is skipped unless its index is in selectedPages; with a null list all
                // columns pass.
                if (selectedPages == null || selectedPages!!.contains(i.toLong())) {
                    val text = row.getCells()[i].getText()
                    val view = createTextView(text)
                    rowView.addView(view)
                    // Zero width plus a weight from the cell's number shares the row width in
                    // proportion, so weights 1 and 2 give one third and two thirds.
                    view.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, row.getCells()[i].getNumber().toFloat())
                }
                --i
            }

            val no = if (rowNo == 0) {
                getString(R.string.no)
            } else {
                "" + rowNo
            }
            val view = createTextView(no)
            ++rowNo
            rowView.addView(view)
            view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The number column wraps its content but is capped so long labels cannot squeeze the
            // data columns.
            view.maxWidth = AppUtils.getDimension2(R.dimen.dim305).toInt()

            currentLyt.addView(rowView)
        }

        // All rows first land on page 1; pagination happens afterwards by moving rows that
        // overflow.
        measureAndAdjust()
    }

    private fun writeDocument(document: PdfDocument) {
        // A file from an earlier export is reused: the new document is closed unwritten, and
        // exportPdf still shares outputPath.
        val file = outputFile
        if (file != null) {
            document.close()
            return
        }

        val pdfFile = File(outputPath)
        var os: FileOutputStream? = null
        try {
            // Missing parent directories are created so FileOutputStream does not fail on a new
            // path.
            pdfFile.parentFile?.mkdirs()
            os = FileOutputStream(pdfFile)
            contentResolver.openOutputStream(Uri.fromFile(pdfFile))?.close()
            document.writeTo(os)
            os.close()
            document.close()
            // outputFile is set only after writeTo succeeds, which is how exportPdf decides
            // between sharing and an error toast.
            outputFile = pdfFile
        } catch (e: IOException) {
            AppUtils.showToast(
                this,
                getString(R.string.could_not_open_or_create) + "\n\n" + e.message
            )
            e.printStackTrace()
            os?.close()
            document.close()
        }

        // The stream is closed again on both paths; closing an already closed FileOutputStream has
        // no effect.
        os?.close()
    }

    fun showExportDialog() {
        // The size is reloaded so the dialog shows the last saved value.
        val size = SettingTable.instance.getIntSettingOr(
            "pdf_export_text_size_2",
            AppUtils.getDimension(R.dimen.constTextSize)
            .toInt())
        textSize = size

        val dialogLayout = layoutInflater.inflate(R.layout.layout, null)
        val dialog = AppDialogs.createStyledDialog(this, dialogLayout)
        if (!isFinishing) {
            dialog.show()
        }

        val items = dialogLayout.findViewById<LinearLayout>(R.id.items)
        val txtCaption = dialogLayout.findViewById<TextView>(R.id.title)
        val txtDescription = dialogLayout.findViewById<TextView>(R.id.description)
        val txtConfirm = dialogLayout.findViewById<TextView>(R.id.btnPositive)
        val progress = dialogLayout.findViewById<View>(R.id.progress)
        progress.visibility = View.GONE
        txtCaption.setText(R.string.dialog_print_caption)
        txtDescription.setText(R.string.dialog_print_description)
        txtConfirm.setText(R.string.general_report)

        val etHeader = MyEditText(
            this, items, pageTitle, getString(R.string.report_title),
            lines = 3, maxLength = 100
        )
        val etTextSize = MyEditText(
            this, items, "" + textSize, getString(R.string.print_text_size),
            inputType = MyEditText.integerType
        )

        // The orientation choice is stored in shared preferences under a key prefixed with the
        // user name, so each account keeps its own default.
        val chVertical = layoutInflater.inflate(R.layout.check_box, null)
            .findViewById<CheckBox>(R.id.check_box)
        chVertical.setText("صفحات گزارش بصورت عمودی باشد")
        items.addView(chVertical)

        val horizontal = FormViews.createTextView(this, text = "")
        items.addView(horizontal)

        val textColor = Extensions.getActivityColor(this, R.color.blue)
        MessageBar(
            this, items, "ستون‌ها",
            textColor = textColor, isBold = true
        )

        val sharedPreferences = SupermarketApp.prefs
        chVertical.setCheckedImmediately(
            sharedPreferences.getBoolean(
                AccountManager.getUserName() + "pdf_report_vertical", false)
        )

        chVertical.setOnCheckedChangeListener { _, isChecked ->
            val editor = SupermarketApp.prefs.edit()
            editor.putBoolean(
                AccountManager.getUserName() + "pdf_report_vertical", isChecked
            ).apply()
        }

        // The watcher only shows a message while typing; the confirm handler enforces the 3..30
        // range.
        etTextSize.addWorkWatcher { validateTextSize(etTextSize, this) }

        selectedPages = ArrayList<Long>()
        selectedPages!!.clear()

        // Requires a non-empty arrayList: row 0 supplies one checkbox caption per column, with
        // line breaks flattened to spaces.
        for (i in 0 until arrayList[0].getCells().size) {
            val view = layoutInflater.inflate(R.layout.check_box, null)
            val chkColumn = view.findViewById<CheckBox>(R.id.check_box)
            val caption = arrayList[0].getCells()[i].getText().replace("\n", " ")
            chkColumn.text = caption
            // Checked and added before the listener is attached, so this initial state does not
            // add the index twice.
            chkColumn.isChecked = true
            selectedPages!!.add(i.toLong())
            chkColumn.setOnCheckedChangeListener() { _: CompoundButton, isChecked: Boolean ->
                onPageCheckChanged(this, i.toLong(), chkColumn, isChecked)
            }
            items.addView(view)
        }

        val accepted = Ref.BooleanRef()
        txtConfirm.setOnClickListener(View.OnClickListener {
            // Only portrait recomputes the height, for example 1080 px wide gives 1080 × 1.414 =
            // 1527 px; otherwise the landscape height from onCreate stays.
            if (chVertical.isChecked) {
                val outMetrics = DisplayMetrics()
                this.windowManager.defaultDisplay.getMetrics(outMetrics)
                pageWidth = outMetrics.widthPixels
                pageHeight = (pageWidth * ratio).toInt()
            }
            // This is set after validation. A rejected size returns without dismissing, so the
            // dialog stays open.
            // Text size must lie within 3..30. The watcher only warns, while this check blocks the
            // export.
            if (etTextSize.int < 3) {
                AppUtils.showMessage(this@ActivityPdf, R.string.size_too_small)
                return@OnClickListener
            }
            if (etTextSize.int > 30) {
                AppUtils.showMessage(this@ActivityPdf, R.string.size_too_large)
                return@OnClickListener
            }

            progressDialog = AppUtils.createMessageDialog(
                this@ActivityPdf, false, getString(R.string.please_wait)
            )

            // The title goes into the companion field that addPageView reads for every page
            // heading.
            pageTitle = etHeader.string

            // Stored as a string under the same key that onCreate and this dialog read back as an
            // int.
            SettingTable.instance.putStringSetting("pdf_export_text_size_2", etTextSize.int.toString())

            accepted.element = true
            dialog.dismiss()

            // Building runs 50 ms later, after the dismiss has been handled and the progress
            // dialog is showing.
            Handler().postDelayed({
                populateLayouts()
            }, 50)
        })

        // Any dismissal without a confirmed export clears the rows and closes the activity.
        dialog.setOnDismissListener { di: DialogInterface? ->
            if (!accepted.element) {
                arrayList.clear()
            }
            if (!accepted.element) {
                this@ActivityPdf.finish()
            }
        }

        AppUtils.applyFontToViews(dialogLayout as ViewGroup)
    }


    fun addHeaderRow(lyt: LinearLayout) {
        // Page 1 already holds arrayList[0] as its first row, so only later pages get a copied
        // header.
        if (pageCount == 1) {
            return
        }
        // Create a single row with the column headers
        val headerRow = LinearLayout(this)
        headerRow.orientation = LinearLayout.HORIZONTAL
        headerRow.gravity = Gravity.CENTER
        val headerRowParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        headerRow.layoutParams = headerRowParams


        // Same reversed column order and weights as the data rows, so header cells line up with
        // the columns below.
        for (i in arrayList[0].getCells().size - 1 downTo 0) {
            if (selectedPages == null || selectedPages!!.contains(i.toLong())) {
                val text = arrayList[0].getCells()[i].getText()
                val view = createTextView(text)
                headerRow.addView(view)
                view.setLayoutParams(
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, arrayList[0].getCells()[i].getNumber().toFloat()))
            }
        }

        val no = getString(R.string.no)
        val view = createTextView(no)
        headerRow.addView(view)
        view.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        view.maxWidth = AppUtils.getDimension2(R.dimen.dim305).toInt()

        // Add the header row to the page
        headerRow.setBackgroundColor(Extensions.getActivityColor(this, R.color.lightGray))
        lyt.addView(headerRow)
    }


    /**
     * Numeric text with a decimal separator, such as "1250.5", is parsed and reformatted as a
     * price; all other text, including "12", is rendered as HTML.
     */
    fun createTextView(text: String): TextView {
        val view = TextView(this)
        if (AppUtils.isNumeric(text) && (text.contains(".") || text.contains(","))) {
            val numVal = AppUtils.parseDecimal(text)
            view.text = PriceFormatter.format2(numVal)
        } else {
            view.text = Html.fromHtml(text)
        }

        view.setTextColor(textColor)
        view.setTypeface(SupermarketApp.textTypeface())
        view.textSize = textSize.toFloat()
        // Padding values are raw pixels, not dp.
        view.maxWidth = AppUtils.getDimension2(R.dimen.dim1461).toInt()
        view.gravity = Gravity.CENTER
        view.setPadding(6, 2, 6, 2)
        return view
    }


    /**
     * Each call checks the current page once; when a row overflows, addPageView moves it and
     * everything after it, then calls this again on the new page, so pages are split one at a
     * time.
     */
    fun measureAndAdjust() {
        val keepChanging = Ref.BooleanRef()
        keepChanging.element = true

        // A measure with -1 specs, then a post to the view queue, so the rectangles below are read
        // after a layout pass.
        currentLyt.measure(-1, -1)

        currentLyt.post(Runnable {
            for (child in currentLyt.children) {
                val frame1 = AppUtils.getRect(lytPage)
                val frame2 = AppUtils.getRect(child)

                // Distance from the page frame's top to the row's bottom; a row whose bottom is
                // 763 px or more below the top of a 763 px page overflows.
                val remaining = abs(frame1.top - frame2.bottom)

                // Colours alternate by position on the page, so stripes restart on each page.
                child.setBackgroundColor(if (currentLyt.indexOfChild(child) % 2 == 0) evenColor else oddColor)

                if (remaining >= pageHeight) { //child won't fit
                    if (currentLyt.indexOfChild(child) <= 1) // the header and the 2nd row always stay, so a row taller than a page still lands on one
                        continue
                    val index = currentLyt.indexOfChild(child)
                    currentLyt.removeView(child)
                    addPageView(child, index) //create a new page
                    keepChanging.element = false
                    break
                } else
                    keepChanging.element = true
            }
            // The wait dialog closes only when a pass ends without moving a row, meaning the last
            // page fits.
            if (keepChanging.element) {
                AppUtils.dismissSafely(progressDialog)
            }
        })
    }


    /**
     * Creates a page frame of pageWidth × pageHeight with title, page number and, from page 2 on,
     * a header row; when given an overflowing row, it also takes that row and every later row from
     * the previous page.
     */
    fun addPageView(view: View?, index: Int) {
        pageCount++
        val pageView = layoutInflater.inflate(R.layout.page_layout, null) as ViewGroup
        lytPage = pageView.findViewById(R.id.page_layout)
        lytAll.addView(pageView)

        val layoutParams = lytPage.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = pageWidth
        layoutParams.height = pageHeight
        lytPage.layoutParams = layoutParams

        val cells = pageView.findViewById<LinearLayout>(R.id.cells)

        // The header is added first, so on the new page it sits at index 0 and the moved row at
        // index 1, the two positions measureAndAdjust never moves again.
        addHeaderRow(cells)

        val pageNo = pageView.findViewById<TextView>(R.id.page_no)
        val title = pageView.findViewById<TextView>(R.id.title)
        title.textSize = textSize.toFloat()
        pageNo.text = getString(R.string.page_no) + " : " + pageCount
        pageNo.textSize = textSize.toFloat()
        title.text = pageTitle

        title.typeface = SupermarketApp.textTypeface()
        pageNo.typeface = SupermarketApp.textTypeface()

        if (view == null) {
            currentLyt = cells
            return
        }
        cells.addView(view)

        // Move the rows that follow the overflowing one from the previous page to the new one
        var i = index
        while (i < currentLyt.childCount) {
            val child = currentLyt.getChildAt(i)
            if (child != null) {
                if (cells.indexOfChild(child) == -1) {
                    currentLyt.removeView(child)
                    cells.addView(child)
                    i--
                }
                i++
            }
        }

        if (cells.childCount == 0) {
            AppUtils.dismissSafely(progressDialog)
            return
        }
        currentLyt = cells
        // The new page becomes current and is checked in turn, which continues the split until no
        // row overflows.
        measureAndAdjust()
    }

    fun exportPdf() {
        progressDialog = AppUtils.createLoadingDialog(this)

        //Generate the PDF
        val pdfDocument = PdfDocument()
        // One PageInfo is reused for every page, so each PDF page has the on-screen page size in
        // pixels as its points.
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageCount).create()
        for (i in 0 until lytAll.childCount) {
            // Get the view to be converted to PDF
            val view = lytAll.getChildAt(i)

            // Create a new page in the PDF document
            val page = pdfDocument.startPage(pageInfo)

            // Draw the view on the page's canvas
            val canvas = page.canvas
            // Called from the click handler on the UI thread, so runOnUiThread draws at once
            // before the page is finished.
            runOnUiThread { drawView(view, canvas) }

            // Finish the page
            pdfDocument.finishPage(page)
        }

        writeDocument(pdfDocument)

        AppUtils.dismissSafely(progressDialog)

        // Shares the file path when a file exists, including one kept from an earlier export.
        if (outputFile != null) {
            AppDialogs.showPdfShareDialog(this, outputPath)
        } else
            AppUtils.showToast(this, getString(R.string.could_not_open_or_create))
    }

    companion object {
        /**
         * Static inputs set by the caller before launching; arrayList is lateinit, so reading it
         * unset throws.
         */
        lateinit var arrayList: ArrayList<ExcelRow>
        var pageTitle = ""
        var outputPath = ""
        var showDialog = true

        private fun closeActivity(this_activityPdf: ActivityPdf, view: View) {
            this_activityPdf.finish()
        }

        private fun exportClicked(this_activityPdf: ActivityPdf, view: View) {
            this_activityPdf.exportPdf()
        }

        private fun validateTextSize(etTextSize: MyEditText, this_activityPdf: ActivityPdf) {
            if (etTextSize.int < 3) {
                AppUtils.showMessage(this_activityPdf, R.string.size_too_small)
            } else if (etTextSize.int > 30) {
                AppUtils.showMessage(this_activityPdf, R.string.size_too_large)
            }
        }

        private fun onPageCheckChanged(
            this_activityPdf: ActivityPdf,
            i: Long,
            chkColumn: CompoundButton,
            isChecked: Boolean
        ) {
            if (isChecked) {
                // Indexes are Longs, so remove deletes the matching value rather than a position
                // in the list.
                this_activityPdf.selectedPages!!.add(i)
            } else {
                this_activityPdf.selectedPages!!.remove(i)
            }
        }

        /**
         * Draws the page view at the canvas origin using its current layout size.
         */
        private fun drawView(view: View, canvas: Canvas) {
            view.draw(canvas)
        }
    }
}
