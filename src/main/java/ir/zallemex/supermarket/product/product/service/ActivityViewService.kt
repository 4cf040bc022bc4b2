/*
 * Shows a read-only detail screen for one service record, chosen by the "service_id" intent extra.
 * onCreate checks the id and wires the bottom bar, and each onResume or pull-to-refresh rebuilds
 * the whole lytAll content from the service table. refreshView reads the row into productName,
 * unit and productId, then builds the picture, fields, an input/output totals section (loadInOut)
 * and the record footer. The companion object provides a bottom sheet of view, edit and delete
 * actions that other activities also call. Delete runs through confirmDelete and then
 * removeService, which soft-deletes the row and either updates the ActivityListService lists or
 * closes the caller.
 */
package ir.zallemex.supermarket.product.product.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import service.ServiceRepo
import dialog.DialogBuilder
import app.media.ImageLoader
import app.marketer.PermissionManager
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyImageView
import widgets.EditFieldView
import widgets.ExpandableSection
import widgets.FormViews

class ActivityViewService : SecureBaseActivity() {
    private var serviceId = 0L
    /**
     * Not taken from the intent: refreshView fills it from ServiceRepo.updateTimeColumn, and
     * ImageLoader receives it beside the image key, so it stays 0 until the first refreshView.
     */
    private var productId = 0L

    lateinit var lytAll: LinearLayout
    private var productName = ""
    /**
     * Reset and re-read by every refreshView; the price hints and the loadInOut rows append it, so
     * it must be read before they are built.
     */
    private var unit = ""

    companion object Companion {

        /**
         * serviceItem is null when called from this detail screen and is only used by
         * removeService to locate the row in the list screen's adapter.
         */
        fun showServiceOptions(
            activity: Activity,
            serviceItem: ir.zallemex.supermarket.product.product.service.ActivityListService.ServiceItem?,
            serviceId: Long,
            productId: Long
        ) {
            val dialog = DialogBuilder(activity)
            val dialogLayout = activity.layoutInflater.inflate(R.layout.dialog_more, null)
            val lytAll = dialogLayout.findViewById<LinearLayout>(R.id.lytAll)
            val imageView3 = dialogLayout.findViewById<CircleImageView>(R.id.imageView3)
            dialogLayout.findViewById<TextView>(R.id.txtTitle).text =
                activity.getText(R.string.service)
            imageView3.setImageBitmap(null)
            ImageLoader().loadImage(activity, "service_$serviceId", imageView3, productId)

            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.viewService),
                activity.getString(R.string.access_to)
            ) {
                // onClickListener
                activity.startActivity(
                    Intent(activity, ActivityReport::class.java).putExtra(
                        "service_id",
                        serviceId
                    )
                )
                dialog.dismiss()
            }

            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.edit),
                activity.getString(R.string.change_access)
            ) {
                // onClickListener
                activity.startActivity(
                    Intent(
                        activity,
                        ActivityAddOrEditService::class.java
                    ).putExtra("service_id", serviceId)
                )
                dialog.dismiss()
            }

            // The delete row checks permission before confirming: a user whose edit-service level
            // equals _ADD_LEVEL gets a warning and the sheet stays open; otherwise the
            // confirmation opens and the sheet closes.
            AppUtils.addTitledRow(
                activity,
                lytAll,
                activity.getString(R.string.delete),
                activity.getString(R.string.be_delete)
            ) {
                // onClickListener
                if (PermissionManager.getPermissionLevel(PermissionManager._EDIT_SERVICE_PERMISSION) == PermissionManager._ADD_LEVEL) {
                    AppUtils.showMessage(activity, R.string.warning_edit_access)
                } else {
                    confirmDelete(activity, serviceItem, serviceId)
                    dialog.dismiss()
                }
            }


            AppUtils.showBottomSheet(activity, dialog, dialogLayout)
        }


        /**
         * The message is the red-wrapped delete title plus the name ServiceRepo returns for this
         * id, for example "Delete : Washing". "No" does nothing and "Yes" runs removeService.
         */
        fun confirmDelete(
            activity: Activity,
            serviceItem: ir.zallemex.supermarket.product.product.service.ActivityListService.ServiceItem?,
            serviceId: Long
        ) {

            val title = activity.getString(R.string.delete)
            val message = AppUtils.wrapRedFont(title) +
                    " : " + ServiceRepo.getName(serviceId)
            val text3 = activity.getString(R.string.text_message_delete)
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                message,
                text3,
                noRunnable = { },
                yesRunnable = {
                    removeService(
                        serviceId,
                        activity,
                        serviceItem
                    )
                })

        }


        /**
         * Soft delete: the row stays but is flagged removed, and refreshView's query filters on
         * remove = 0, so it disappears from this screen.
         */
        private fun removeService(serviceId: Long,
                                  activity: Activity,
                                  serviceItem: ir.zallemex.supermarket.product.product.service.ActivityListService.ServiceItem?,
            ) {
            ServiceRepo.setRemoved(serviceId, true)

            AppUtils.showMessage(activity, R.string.valueRemoved)
            // The index is taken from displayedServices before the two removals below; removing
            // first would make indexOf return -1 for the notification.
            if (activity is ir.zallemex.supermarket.product.product.service.ActivityListService) {
                activity.adapter.notifyItemRemoved(
                    activity.displayedServices.indexOf(serviceItem)
                )
                activity.services.remove(serviceItem)
                activity.displayedServices.remove(serviceItem)


            } else {
                // Any other caller, such as this detail screen, closes because its service no
                // longer exists.
                activity.finish()
            }
        }



        }

    /**
     * A missing or zero "service_id" extra means there is nothing to show, so the screen reports
     * it and finishes before wiring any views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view_products)
        serviceId = intent.getLongExtra("service_id", 0)
        if (serviceId == 0L) {
            AppUtils.showMessage(this, R.string.serviceNotFound)
            finish()
            return
        }
        titleText = getString(R.string.infoService)
        setTitleResId(R.string.change_access)


        lytAll = findViewById(R.id.lytAll)

        bottomView.txtRight.setOnClickListener {
            showOptions(it)
        }

        bottomView.cardView.setOnClickListener {
            openEdit(it)
        }

        // Access is checked per service id through PermissionManager's view-service permission.
        if (PermissionManager.isDenied(PermissionManager._VIEW_SERVICE_PERMISSION, serviceId)){
            showErrorAndExit()

        }
        swipeRefreshLayout.setOnRefreshListener {
            onRefresh()
        }


    }

    /**
     * Rebuilding on every resume means edits saved in ActivityAddOrEditService appear when the
     * user comes back.
     */
    override fun onResume() {
        super.onResume()

        refreshView()
        ImageLoader().loadImage(this, "service_$serviceId", img, productId)
    }


    /**
     * Opens ActivityReport for this service; loadInOut attaches it to taps on the totals table.
     */
    private fun openReport(it: View) {
        startActivity(
            Intent(self, ActivityReport::class.java).putExtra(
                "service_id",
                serviceId
            )
        )
    }


    /**
     * Passing null as serviceItem sends a delete from here into removeService's finish branch,
     * because this activity is not ActivityListService.
     */
    private fun showOptions(view: View) {

        showServiceOptions(self, null, serviceId,productId)
    }

    private fun openEdit(view: View?) {
        startActivity(
            Intent(this, ActivityAddOrEditService::class.java)
                .putExtra("service_id", serviceId)
        )
    }


    /**
     * The spinner is cleared at once and the screen is redrawn from local data immediately; the
     * sync callback redraws again only when it reports true.
     */
    private fun onRefresh() {
        swipeRefreshLayout.isRefreshing = false
        SupermarketApp.syncController.start(this) {
            refreshIfTrue(it)
        }
        refreshView()
    }

    private fun refreshIfTrue(it: Boolean) {

        if (it)
            refreshView()

    }


    /**
     * Clears lytAll and adds every view again, so it is safe to call repeatedly. If no non-removed
     * row matches (for example, deleted elsewhere), it shows a message and finishes.
     */
    fun refreshView() {
        lytAll.removeAllViews()
        unit = ""

        // ✅ Load service details
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM service where remove = 0 AND service_id = $serviceId",
            null
        )

        if (cursor.count == 0) {
            cursor.close()
            AppUtils.showMessage(this, R.string.serviceNotFound)
            finish()
            return
        }

        var code = ""
        var info = ""
        var fixPrice = 0.0
        var price = 0.0
        var tax = 0.0

        // If several rows matched, the last row's values win, because each pass overwrites the
        // locals.
        while (cursor.moveToNext()) {
            productName = Extensions.getCursorString(cursor, "name")
            unit = Extensions.getCursorString(cursor, "unit")
            fixPrice = Extensions.getCursorDouble(cursor, "fix_price")
            price = Extensions.getCursorDouble(cursor, "price")
            tax = Extensions.getCursorDouble(cursor, "tax")
            info = Extensions.getCursorString(cursor, ServiceRepo.infoColumn)
            code = Extensions.getCursorString(cursor, "invoice_info")
            productId = Extensions.getCursorLong(cursor, ServiceRepo.updateTimeColumn)
        }
        cursor.close()

        // ✅ Picture
        val myImageView = MyImageView(
            self,
            lytAll,
            textResId = R.string.service
        )
        // img is replaced by the freshly built view so that later loadImage calls, such as the one
        // in onResume, target the view currently on screen.
        img = myImageView.imageView
        ImageLoader().loadImage(this, "service_$serviceId", img, productId)

        // ✅ Name
        val nameHint = getString(R.string.serviceName)
        EditFieldView(self, lytAll, "$productName", hint = nameHint)


        // ✅ Unit
        val unitHint = getString(R.string.unit)
        EditFieldView(self, lytAll, "$unit", hint = unitHint)


        // ✅ Fixed Price
        val fixPriceHint =
            getString(R.string.fix_price) + " (" + getString(R.string.forValue) + " " + unit + ")"
        // Formatted with PriceFormatter.format2 and followed by the app currency, e.g. format2
        // output then a space then SupermarketApp.currency.
        val fixPriceText = "${
            PriceFormatter.format2(fixPrice)
        } ${SupermarketApp.currency}"
        EditFieldView(self, lytAll, fixPriceText, hint = fixPriceHint)

        // ✅ Price
        val priceHint = getString(R.string.priceService) +
                " (" + getString(R.string.forValue) + " " + unit + ")"
        val priceText = "${
            PriceFormatter.format2(price)
        } ${SupermarketApp.currency}"
        EditFieldView(self, lytAll, priceText, hint = priceHint)


        loadInOut()


        // ✅ Info
        val descHint = getString(R.string.text_info)
        // Info and invoice info pass false plus a 1000-character limit, unlike the other fields
        // built here.
        EditFieldView(self, lytAll, "$info", false, hint = descHint, maxLength = 1000)

        // ✅ Invoice info
        val codeHint = getString(R.string.text_info_invoice)
        EditFieldView(self, lytAll, "$code", false, hint = codeHint, maxLength = 1000)

        // ✅ Tax
        val taxHint = AppUtils.wrapSmallFont(getString(R.string.tax))
        // Tax uses the plain formatter and a trailing percent sign, not the currency.
        val taxText = PriceFormatter.formatPlain(tax) + " % "
        EditFieldView(self, lytAll, taxText, hint = taxHint)

        // Adds record details from ProductDao for the "service" table and this id below the
        // fields.
        ProductDao.showRecord(
            this,
            lytAll,
            "service",
            serviceId
        )
        // Runs after every view has been added so the font reaches all of them.
        AppUtils.applyFontToViews(lytAll)
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Sums input and output over this service's non-removed in_out rows, with
     * SupermarketApp.sqlFilter appended to the WHERE clause. sumPrecise accumulates each column,
     * so rows (2.5, 0) and (1, 0.5) give input 3.5 and output 0.5, each shown with the unit.
     */
    fun loadInOut(
    ) {
        val titleExpandable = getString(R.string.report)
        val expandableSection = ExpandableSection(
            this,
            lytAll,
            title = titleExpandable,
        )
        var tableLayout = TableLayout(this)
        expandableSection.lytBody.addView(tableLayout)

        var c =
            SupermarketApp.database.rawQuery(
                "SELECT input , output from in_out " +
                        "where service_id = $serviceId " +
                        "AND remove = 0  " +
                        SupermarketApp.sqlFilter, null)
        var input = 0.0
        var output = 0.0
        while (c.moveToNext()) {
            input =
                AppUtils.sumPrecise(
                    input, Extensions.getCursorDouble(c, "input")
                )
            output =
                AppUtils.sumPrecise(
                    output, Extensions.getCursorDouble(c, "output")
                )

        }
        c.close()

        // The whole table opens the report, so the "open report" line below is a hint, not a
        // separate button.
        tableLayout.setOnClickListener {
            openReport(it)
        }
        var title = getString(R.string.numberInput)
        FormViews.createTitledRow(
            this,
            tableLayout, title,
            PriceFormatter.formatPlain(input) + " $unit"
        )

        title = getString(R.string.numberOut)


        FormViews.createTitledRow(
            this,
            tableLayout, title,
            PriceFormatter.formatPlain(output) + " $unit"
        )
        // The leading newline adds space above the hint row.
        title = "\n" + getString(R.string.open_report)
        FormViews.createTextView(
            self,
            tableLayout, title,
            gravity = Gravity.CENTER
        )
        // Runs after all rows exist so the alternating backgrounds cover every row.
        FormViews.alternateRowBackgrounds(self, tableLayout, false)



    }

}
