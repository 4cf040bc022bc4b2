/*
 * OrderTableView is a TableSchema singleton that declares the columns of an order table, offers
 * lookups and soft deletion for stored orders, and opens the order screen by id. createOrderView
 * renders a list of ListStruct items as a table inside a styled, scrollable dialog. It does this
 * by calling fillOrderRow first for a header row, then once for each item, and then for a totals
 * row. Three Ref holders are shared across those calls and carry the running row number, the total
 * quantity and the total price. The order of the calls matters because the totals row prints
 * whatever the earlier item rows have accumulated.
 */
package ui.order

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.order.ActivityViewOrder
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.ProductDao
import database.ColumnDef
import database.KeyValue
import database.TableOps
import database.TableSchema
import kotlin.jvm.internal.Ref
import sku.SkuRepo
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import widgets.FormViews
import widgets.MessageBar

object OrderTableView : TableSchema() {
    /**
     * Returns the object itself, so code written against an instance property can use the
     * singleton.
     */
    val instance get() = this
    /**
     * A new list is built on every access, and the order of these entries is the column order of
     * the schema.
     */
    override val columns: List<ColumnDef> get() {
        val columns = mutableListOf<ColumnDef>()
        columns.add(ColumnDef(idColumn, primaryKeyType))
        // Order lookups and deletion key on orderr_id, which is separate from idColumn.
        columns.add(ColumnDef("orderr_id", integerType))
        columns.add(ColumnDef("person_id", integerType))
        columns.add(ColumnDef("title", textType))
        columns.add(ColumnDef("mobile", textType))
        columns.add(ColumnDef("note", textType))
        columns.add(ColumnDef(dateTimeColumn, textType))
        columns.add(ColumnDef("address", textType))
        columns.add(ColumnDef("content", textType))
        columns.add(ColumnDef(infoColumn, textType))
        columns.add(ColumnDef(sendToServerColumn, integerDefaultZeroType))
        columns.add(ColumnDef(updateTimeColumn, textType))
        columns.add(ColumnDef(insertTimeColumn, textType))
        columns.add(ColumnDef(updateByUserColumn, textType))
        columns.add(ColumnDef(insertByUserColumn, textType))
        columns.add(ColumnDef(removeColumn, integerDefaultZeroType))
        return columns
    }

    /**
     * Reads the "content" column of the "orderr" table for the row found with the given id.
     */
    fun getContent(l: Long): String {
        return getStringValue("orderr","content", l)
    }

    fun createOrderView(activity: Activity, arrayToShow: ArrayList<ListStruct>): View {
        // Ref holders let each fillOrderRow call update the row counter and totals that later
        // calls read; numbering starts at 1.
        val count = Ref.IntRef()
        count.element = 1
        val table: TableLayout = TableLayout(activity)
        val sumFee = Ref.DoubleRef()
        val countSum = Ref.DoubleRef()
        Extensions.getActivityColor(activity, R.color.text_lighter)
        // The header row comes first and changes none of the counters.
        fillOrderRow(activity, R.color.primary_text, table, countSum, sumFee, count, null, true)
        for(item in arrayToShow){
            fillOrderRow(activity, R.color.primary_text, table, countSum, sumFee, count, item)
        }
        // The totals row must come last, because it prints countSum and sumFee as they stand after
        // every item row.
        fillOrderRow(activity, R.color.primary_text, table, countSum, sumFee, count, null, lastRow = true)
        AppUtils.applyFontToViews(table)

        val dialogView: View = activity.getLayoutInflater().inflate(R.layout.dialog_style_default, null)
        val dialog: Dialog = AppDialogs.createStyledDialog(activity, dialogView)
        val headerText: TextView = dialogView.findViewById(R.id.header_text)
        headerText.text = activity.getText(R.string.list_export_home)
        val messagePanel: LinearLayout = dialogView.findViewById(R.id.dialog_message_panel)

        // The table sits in a centered LinearLayout inside a ScrollView, so long orders scroll
        // within the dialog's message panel.
        val scrollView: ScrollView = ScrollView(activity)
        messagePanel.addView(scrollView)
        val layoutParent: LinearLayout = LinearLayout(activity)
        layoutParent.gravity = Gravity.CENTER
        scrollView.addView(layoutParent)

        layoutParent.addView(table)
        // The dialog is shown only while the activity is not finishing, but the built table is
        // returned in either case.
        if (!activity.isFinishing()) {
            dialog.show()
        }
        return table
    }

    fun getPersonId(id:Long): Long {
        return getLongValue( "orderr","person_id", id)
    }

    /**
     * The row is found by the orderr_id column and not by idColumn, and hasServer is passed on to
     * TableOps.markDeletedOne unchanged.
     */
    fun deleteOrder(id: Long, hasServer: Boolean) {
        TableOps.markDeletedOne("orderr", KeyValue("orderr_id", id.toString()), hasServer)
    }

    /**
     * The order id is passed to ActivityViewOrder as the "orderr_id" extra.
     */
    fun openOrder(activity: Activity, id: Long) {
        activity.startActivity(Intent(activity, ActivityViewOrder::class.java)
            .putExtra("orderr_id", id))
    }

    /**
     * Exactly one of three row kinds is added to the table: the totals row when lastRow is true
     * (this wins over columnTitle), the header when columnTitle is true, and otherwise an item row
     * that needs a non-null list and updates the shared counters.
     */
    private fun fillOrderRow(
        activity: Activity, accentColor: Int, table: TableLayout,
        countSum: Ref.DoubleRef, sumFee: Ref.DoubleRef,
        count: Ref.IntRef, list: ListStruct?,
        columnTitle: Boolean = false, lastRow: Boolean = false
    ) {

        val mainRow: View = activity.layoutInflater.inflate(
            R.layout.list_item_order,
            null
        )
        val colNumber: TextView = mainRow.findViewById(R.id.row_col_number)
        val colProduct: TextView = mainRow.findViewById(R.id.row_col_product)
        val colNumberUnit: TextView = mainRow.findViewById(R.id.row_col_number_unit)
        val colFee: TextView = mainRow.findViewById(R.id.row_col_fee)
        val colOff: TextView = mainRow.findViewById(R.id.row_col_off)
        val colSum: TextView = mainRow.findViewById(R.id.row_col_sum)
        colNumber.setTextColor(Extensions.getActivityColor(activity, accentColor))
        colProduct.setTextColor(Extensions.getActivityColor(activity, accentColor))
        colNumberUnit.setTextColor(Extensions.getActivityColor(activity, accentColor))
        colFee.setTextColor(Extensions.getActivityColor(activity, accentColor))
        colOff.setTextColor(Extensions.getActivityColor(activity, accentColor))
        colSum.setTextColor(Extensions.getActivityColor(activity, accentColor))

        // These two views form an optional sub-row under an item, holding the invoice info and the
        // VAT line; it is added only in the item branch.
        val sColomnSections: TextView = FormViews.createTextView(activity, mString = "", color = accentColor)
        val sColomnSections1: TextView = FormViews.createTextView(activity, mString = "", color = accentColor)
        val rowSublayout = LinearLayout(activity)
        rowSublayout.gravity = Gravity.RIGHT
        rowSublayout.addView(sColomnSections1)
        rowSublayout.addView(sColomnSections)

        (sColomnSections.layoutParams as LinearLayout.LayoutParams).width = 0
        (sColomnSections1.layoutParams as LinearLayout.LayoutParams).width = 0
        (sColomnSections.layoutParams as LinearLayout.LayoutParams).weight = 1.0f
        (sColomnSections1.layoutParams as LinearLayout.LayoutParams).weight = 1.0f
        // Zero widths combined with equal weights split the sub-row into two columns of equal
        // width.
        sColomnSections1.setPadding(0, 0, 20, 0)
        sColomnSections.setPadding(20, 0, 0, 0)
        rowSublayout.setPadding(0, 5, 20, 5)

        sColomnSections1.visibility = View.GONE
        MessageBar(activity, table, bgColor = Extensions.getActivityColor(activity, R.color.line_divider))

        sColomnSections1.visibility = View.GONE
        colOff.visibility = View.GONE

        if (lastRow) {
            // The totals row puts "*" in place of a row number, then shows the summed quantity
            // with the destination unit and the final price with the currency in small text.
            colNumber.setText("*")
            colNumberUnit.setText(
                Html.fromHtml(
                    PriceFormatter.format2(countSum.element) + " " + activity.getString(R.string.destination_unit))
            )
            colFee.setText("")
            sColomnSections1.setText("")
            colSum.setText(
                Html.fromHtml(
                    activity.getString(R.string.final_price) + "<br>" + PriceFormatter.format2(sumFee.element) + "<br>" + AppUtils.wrapSmallFont("(" + SupermarketApp.currency + ")")
                )
            )

            sColomnSections.setText("")
            table.addView(mainRow)
            MessageBar(activity, table, bgColor = Extensions.getActivityColor(activity, R.color.line_divider))
        } else if (columnTitle) {
            // Header labels are set here, and the currency is appended in small text below each
            // money column title.
            colNumber.text = activity.getString(R.string.view_name)
            colProduct.text = activity.getString(R.string.type)
            colNumberUnit.text = activity.getString(R.string.number)
            val sum: String = activity.getString(R.string.sum)
            colOff.text = Html.fromHtml(
                sum + "<br>" + AppUtils.wrapSmallFont("(" + SupermarketApp.currency + ")")
            )
            colFee.text = Html.fromHtml(
                activity.getString(R.string.psum_fee) + "<br>" + AppUtils.wrapSmallFont("(" + SupermarketApp.currency + ")")
            )
            colSum.text = Html.fromHtml(
                activity.getString(R.string.price) + "<br>" + AppUtils.wrapSmallFont("(" + SupermarketApp.currency + ")")
            )
            table.addView(mainRow)
        } else {
            // An item row requires a non-null list; calling this branch with null throws a
            // NullPointerException.
            list!!
            var unit: String
            val type: String
            // The postfix increment shows the current number and then advances it, so the first
            // item shows 1 and the next shows 2.
            colNumber.text = "${count.element++}"
            // Items that have a product id take their name, unit and sub-unit from ProductDao, and
            // the SKU name is appended when sku_id is set; free-text items use their own name and
            // unit and have no sub-unit.
            if (list.product_id > 0) {
                colProduct.text = Html.fromHtml(
                    ProductDao.getProductName(list.product_id) + (if (list.sku_id > 0) " - " + SkuRepo.getName(list.sku_id) else "")
                )
                unit = ProductDao.getUnit(list.product_id)
                type = ProductDao.getUnitSub(list.product_id)
            } else {
                colProduct.text = list.name
                unit = list.unit
                type = ""
            }
            // Quantities are summed as plain numbers whatever their units, so the totals row adds
            // counts that may be in different units.
            countSum.element += list.count
            // a percentage discount takes precedence over the fixed discount
            val off: Double = if (list.off_percent > 0.0) list.off_percent * list.fee / 100 else list.off
            // Tax is charged on the discounted unit fee. With a fee of 200, off_percent of 10 (off
            // becomes 20) and tax of 9, the result is 9% of 180, which is 16.2.
            val tax: Double =
                if (list.tax > 0) AppUtils.sumPrecise(
                    list.fee,
                    -off
                ) * list.tax / 100 else 0.0
            // The line total is the discounted fee plus tax, times the count, so the example above
            // with a count of 2 gives (200 - 20 + 16.2) * 2 = 392.4, which is then added to
            // sumFee.
            val costSum: Double =
                AppUtils.sumPrecise(list.fee, -off, tax) * list.count
            val sum: Double = costSum
            sumFee.element = AppUtils.sumPrecise(sumFee.element, costSum)
            // Sub-unit items show the sub-unit label; for free-text items that label is empty, so
            // the unit line disappears below.
            if (list.isSub) {
                unit = type
            }
            // The unit goes on a second line only when it is not empty.
            colNumberUnit.setText(
                Html.fromHtml(
                    PriceFormatter.format2(
                        list.count
                    ) + (if (unit.length > 0) "<br>" + unit else "")
                )
            )
            colOff.setText(Html.fromHtml(PriceFormatter.format2(off)))
            colFee.setText(Html.fromHtml(PriceFormatter.format2(list.fee)))
            colSum.setText(Html.fromHtml(PriceFormatter.format2(sum)))
            table.addView(mainRow)
            // An ellipsis line is added as a separator before the sub-row, but only when the
            // sub-row is shown.
            val broken: TextView = FormViews.createTextView(
                activity, mString = "\u2026\u2026\u2026\u2026", color = accentColor, gravity = Gravity.CENTER
            )
            // The sub-row appears only when there is invoice info or a positive tax; the VAT
            // column becomes visible only in the tax case and otherwise stays hidden.
            if (list.invoice_info.length > 0 || (tax > 0)) {
                table.addView(broken)
                sColomnSections.text = list.invoice_info
                if (tax > 0) {
                    sColomnSections1.visibility = View.VISIBLE
                    sColomnSections1.text = Html.fromHtml(
                        activity.getString(R.string.vat) + " : " + PriceFormatter.format2(tax) + " "
                                + AppUtils.wrapSmallFont("(" + SupermarketApp.currency + ")")
                    )
                }
                table.addView(rowSublayout)
            }
        }
    }
}
