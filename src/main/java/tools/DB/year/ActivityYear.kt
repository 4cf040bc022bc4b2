/*
 * Lists fiscal periods ("year" rows) and lets the user switch the active period, edit one, or
 * start a new one. loadYears rebuilds every view in lytAll from the database; onResume and
 * pull-to-refresh call it, and so does the switch flow once it finishes. Switching stores the
 * chosen id through SupermarketApp and then runs TableSchema.revertUpdates on a BackgroundJob. The
 * admin and last-year checks gate creating a new period.
 */
package tools.DB.year

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.marketer.PermissionManager
import app.media.BackgroundJob
import app.year.YearTable
import database.TableSchema
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import widgets.ExpandableSection
import widgets.FormViews
import widgets.TitleDescRow
import android.content.Intent

class ActivityYear : SecureBaseActivity() {

    /**
     * Root container that loadYears empties and refills, so it must be assigned in onCreate before
     * any load.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scrollview_bottom_button)
        lytAll = findViewById(R.id.lyt)
        setHeaderTitle("دوره مالی")
        bottomView.hide()
        // loadYears runs synchronously, so the spinner can be stopped right after it returns.
        swipeRefreshLayout.setOnRefreshListener {
            loadYears()
            swipeRefreshLayout.isRefreshing = false
        }
    }
    override fun onResume() {
        super.onResume()
        // Reloading here means edits made in ActivityAddYear show up when the user returns.
        loadYears()
    }
    /**
     * Opens an options dialog for a non-current period with two rows: switch to it, or edit it.
     */
    fun showYearChangeDialog(yearId: Int, yearName: String) {
        val view = layoutInflater.inflate(R.layout.show_options, null)
        val dialog = AppDialogs.createStyledDialog(this, view)
        // The dialog is shown only if the activity is not finishing, which avoids showing a window
        // for a closing activity.
        if (!isFinishing) {
            dialog.show()
        }

        view.findViewById<TextView>(R.id.txtTitle).text = getString(R.string.options)
        val lytAll = view.findViewById<LinearLayout>(R.id.lyt)

        // تغییر به دوره مالی
        AppUtils.addTitledRow(this, lytAll, "تغییر به دوره مالی $yearName", getString(R.string.show)) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                context = this,
                title = "تغییر به دوره مالی $yearName",
                description = "از این قسمت میتوانید به دوره مالی قبلی وارد شده و معاملات ثبت شده را مشاهده کنید." +
                        " دقت داشته باشید اگر تغییراتی در معاملات دوره قبلی صورت دهید در دوره مالی فعلی هیچ تاثیری نخواهد داشت.",
                yesButtonText = "تغییر به دوره مالی",
                onYesConfirm = {
                    // ساخت یک دیالوگ لودینگ موقت
                    val progressDialog = AppUtils.createLoadingDialog(this, false)
                    BackgroundJob({
                        // انجام عملیات سنگین
                        SupermarketApp.setCurrentYearId(yearId)
                        // Runs in the job's first block, away from the completion block, right
                        // after the new year id is stored.
                        TableSchema.revertUpdates()
                    }, {
                        // The completion block closes the loading dialog, rebuilds the list so the
                        // chosen period appears as current, then reports success.
                        AppUtils.dismissSafely(progressDialog)
                        loadYears()
                        AppDialogs.showTwoButtonDialogWithDefaults(this, "تغییر به دوره مالی", "عملیات با موفقیت به پایان رسید.")
                    }).start()
                }
            )
            // The options dialog closes as soon as the confirmation dialog opens, whatever the
            // user answers there.
            dialog.dismiss()
        }

        // ویرایش سال مالی
        AppUtils.addTitledRow(this, lytAll, getString(R.string.edit_information), getString(R.string.options)) {
            startActivity(Intent(this, ActivityAddYear::class.java).putExtra("year_id", yearId.toLong()))
            dialog.dismiss()
        }

        AppUtils.applyFontToViews(view as ViewGroup)
    }

    fun loadYears() {
        lytAll.removeAllViews()
        // These defaults remain if the current id matches no non-removed row, so the section then
        // shows empty texts and id 0.
        var currentYearId: Long = 0
        var currentYearName = ""
        var currentYearCreateTime = ""
        var currentYearInfo = ""
        val currentSelectedYearId = SupermarketApp.getCurrentYearId()
        val db = SupermarketApp.database

        // ------------------- بخش 1: دوره مالی فعلی -------------------
        val cursorCurrent = db.rawQuery("SELECT * FROM year WHERE remove = 0 and year_id = $currentSelectedYearId", null)
        if (cursorCurrent.moveToFirst()) {
            currentYearId = Extensions.getCursorLong(cursorCurrent, "year_id")
            currentYearName = Extensions.getCursorString(cursorCurrent, "name")
            currentYearInfo = Extensions.getCursorString(cursorCurrent, YearTable.infoColumn)
            currentYearCreateTime = Extensions.getCursorString(cursorCurrent, YearTable.dateTimeColumn)
        }
        cursorCurrent.close()

        val expandCurrent = ExpandableSection(self, lytAll, title = "دوره مالی فعلی")
        // Tapping the current period's title offers only editing, since switching to the already
        // active period is not offered.
        TitleDescRow(this, expandCurrent.lytBody, "عنوان", currentYearName) {
            val view = layoutInflater.inflate(R.layout.show_options, null)
            val dialog = AppDialogs.createStyledDialog(this, view)
            if (!isFinishing) {
                dialog.show()
            }

            view.findViewById<TextView>(R.id.txtTitle).text = getString(R.string.options)
            val lytAll = view.findViewById<LinearLayout>(R.id.lyt)

            // ویرایش سال مالی
            AppUtils.addTitledRow(this, lytAll, getString(R.string.edit_information), getString(R.string.options)) {
                startActivity(Intent(this, ActivityAddYear::class.java).putExtra("year_id", currentYearId))
                dialog.dismiss()
            }
            AppUtils.applyFontToViews(view as ViewGroup)
        }
        TitleDescRow(this, expandCurrent.lytBody, "زمان ایجاد", currentYearCreateTime)
        // The info column is shown only to admins.
        if ( PermissionManager.isAdmin())
            TitleDescRow(this, expandCurrent.lytBody, "اطلاعات بیشتر", currentYearInfo)
        TitleDescRow(this, expandCurrent.lytBody, "شناسه", currentYearId.toString())
        FormViews.alternateRowBackgrounds(this, expandCurrent.lytBody)

        // ------------------- بخش 2: سوابق دوره‌ها -------------------
        val expandPrevious = ExpandableSection(self, lytAll,  title = "سایر سوابق فعلی")
        val cursor = db.rawQuery("SELECT * FROM year WHERE remove = 0", null)

        while (cursor.moveToNext()) {
            // Every non-removed period except the current one gets a row, so with a single period
            // this section is empty.
            if(Extensions.getCursorInt(cursor,"year_id") != currentSelectedYearId) {
                // yearId and yearName are read inside the loop, so each row's click handler keeps
                // its own values.
                val yearId = Extensions.getCursorInt(cursor, "year_id")
                val yearName = Extensions.getCursorString(cursor, "name")
                TitleDescRow(this, expandPrevious.lytBody, "عنوان", Extensions.getCursorString(cursor, "name")) {
                    showYearChangeDialog(yearId,yearName)
                }
            }
        }
        cursor.close()
        // Striping runs before the footer texts are added, so those texts are not striped.
        FormViews.alternateRowBackgrounds(this, expandPrevious.lytBody)

        // childCount is still 0 here only when the loop added no rows, which shows the "not found"
        // text.
        if (expandPrevious.lytBody.childCount == 0) {
            expandPrevious.lytBody.addView(FormViews.createTextView(this, null, text = "موردی یافت نشد.", gravity = Gravity.CENTER))
        } else {
            // An empty text that acts as a spacer above the hint.
            expandPrevious.lytBody.addView(FormViews.createTextView(this, null, text = "", gravity = Gravity.CENTER))
            expandPrevious.lytBody.addView(FormViews.createTextView(this, null, text = "برای مشاهده سوابق سال مالی، روی سال مالی مربوطه کلیک کنید.", gravity = Gravity.CENTER))
        }

        // ------------------- دکمه ساخت سال جدید -------------------
        MyBtn(this, lytAll, text = "بستن دوره مالی فعلی و ایجاد دوره جدید") {
            // Creating a period requires admin rights, and the active period must also be the last
            // one. For example, if the last id is 5 and the active id is 3, the error dialog is
            // shown.
            if (!PermissionManager.isAdmin()) {
                AppUtils.showMessage(this, R.string.notAllReadPermission)
            }else if (YearTable.getLastYearId() != SupermarketApp.getCurrentYearId()) {
                AppDialogs.showTwoButtonDialogWithDefaults(
                    this,
                    title = "خطا",
                    description = "ابتدا دوره مالی فعلی را به آخرین دوره تغییر دهید، سپس اقدام کنید."
                )
            }else{
                // Started without a "year_id" extra, unlike the edit paths.
                startActivity(Intent(this, ActivityAddYear::class.java))
            }
        }

        // توضیح پایین صفحه
        FormViews.createTextView(this, lytAll, text = "\n\nقبل از هر اقدامی، ابتدا بخش راهنما را مطالعه کنید.", gravity = Gravity.CENTER)

        MyBtn(this, lytAll, text = "راهنما") { AppUtils.openUrl(this, "https://help.example/akademi/fiscal_year") }
        // Applied to the whole window on each load, because every row was just recreated.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }
}
