/*
 * Shows one stored order and offers the actions that can be taken on it. onCreate checks the view
 * permission for the order id from the intent, reads that row from the orderr table, parses its
 * JSON content into ListStruct items and builds a form with contact, address, note and info fields
 * above a recycler of the items. The activity and OrderItemAdapter share the items list, and the
 * adapter reads it by position. The companion functions build an action bottom sheet used by this
 * screen and by ActivityOrderList, and deleteOrder updates whichever of the two called it.
 */
package ir.zallemex.supermarket.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.makeramen.roundedimageview.RoundedImageView
import dialog.DialogBuilder
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.ProductDao
import app.marketer.PermissionManager
import app.media.ImageLoader
import app.person.balance.PersonDao
import sku.SkuRepo
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions.Companion.getCursorString
import tools.Extensions.Companion.toCleanText
import tools.PriceFormatter
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView
import ui.order.OrderTableView
import widgets.EditFieldView
import widgets.FormViews
import widgets.createBtn

class ActivityViewOrder : SecureBaseActivity() {
    /**
     * Stays null until the order row is parsed. If it is still null or empty at the end of
     * onCreate, the screen closes.
     */
    var items: ArrayList<ListStruct>? = null
        private set
    lateinit var recyclerView: MyRecyclerView
    /**
     * Defaults to 0 when the intent has no "orderr_id" extra. The same id drives the permission
     * checks, the query and every action in the companion.
     */
    private var orderId: Long = 0
    lateinit var mAdapter: OrderItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_order)
        orderId = intent.getLongExtra("orderr_id", 0)
        // The early return skips building any views once access is denied.
        if (PermissionManager.isDenied(PermissionManager._VIEW_ORDER_PERMISSION, orderId)) {
            showErrorAndExit()
            return
        }
        val l2 = findViewById<LinearLayout>(R.id.layout)
        // Created empty here so that it sits above the recycler. It is filled or hidden later,
        // once the row has been read.
        val txtInfo = FormViews.createTextView(this, l2, "")
        FormViews.createTextView(this, l2, getString(R.string.choose_one_of_the).toCleanText())
        recyclerView = MyRecyclerView(this)
        l2.addView(recyclerView)
        recyclerView.setHasFixedSize(true)
        val manager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(manager)
        mAdapter = OrderItemAdapter()
        recyclerView.setAdapter(mAdapter)

        bottomView.txtRight.setOnClickListener { onRightClick() }
        bottomView.txtCenter.setOnClickListener { onCenterClick() }

        // orderId is a Long, so the interpolated query text holds only digits.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM orderr WHERE  orderr_id = $orderId", null)
        if (cursor.moveToFirst()) {
            val content = cursor.getCursorString("content")
            val type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
            items = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(content, type)
            val title = cursor.getCursorString("title")
            setHeaderTitle(title)

            var note = cursor.getCursorString("note")
            val address = cursor.getCursorString("address")
            val mobile = cursor.getCursorString("mobile")

            if (mobile.isNotEmpty()) {
                // The contact row, with its call and SMS buttons, appears only when the row has a
                // mobile number.
                val birthDateView2 = EditFieldView(this, null, mobile, false, false, "شماره تماس", 0, 5)
                val finalMobile = mobile
                birthDateView2.createBtn(R.string.call) { onTxtCall(finalMobile) }
                birthDateView2.createBtn(R.string.send_sms) { onTxtSms(finalMobile) }
                l2.addView(birthDateView2, 0)
            }

            // Each view is added at index 0 and pushes the earlier ones down. The final top order
            // is therefore note, address, mobile (if present), txtInfo, the prompt text, and then
            // the recycler.
            l2.addView(EditFieldView(this, null, address, false, false, "آدرس", 0, 5), 0)
            l2.addView(EditFieldView(this, null, note, false, false, "پیام سفارش دهنده", 0, 5), 0)

            // Falls back to a fixed title when the row's title column gave nothing.
            if (titleText.isEmpty())
                setHeaderTitle(getString(R.string.order_title))


            if (cursor.getCursorString(OrderTableView.infoColumn).isNotEmpty()) {
                // The info and date-time columns are joined with HTML line breaks. The whole info
                // view is hidden when the info column is empty.
                txtInfo.text = Html.fromHtml(cursor.getCursorString(OrderTableView.infoColumn) + "<br>" + cursor.getCursorString(OrderTableView.dateTimeColumn) + "<br>")
            } else
                txtInfo.visibility = View.GONE
        }
        cursor.close()
        // The generic record view for this row is appended below the recycler.
        OrderTableView.showRecord(this, l2, "orderr", orderId)

        // Blank spacer rows
        FormViews.createTextView(this, l2, "")
        FormViews.createTextView(this, l2, "")
        FormViews.createTextView(this, l2, "")
        FormViews.createTextView(this, l2, "")
        FormViews.createTextView(this, l2, "")
        FormViews.createTextView(this, l2, "")

        // With no parsed items the screen closes. The error dialog is handed to runWhenReady
        // with the activity it receives, instead of being shown on this one while it finishes.
        if (items == null || items!!.isEmpty()) {
            SecureBaseActivity.registerCallback { showInfoDialog(it) }
            finish()
        }

    }

    override fun onResume() {
        super.onResume()
        // The access is checked again every time the screen returns to the foreground, not only on
        // creation.
        if (PermissionManager.isDenied(PermissionManager._VIEW_ORDER_PERMISSION, orderId)) showErrorAndExit()
    }

    private fun onTxtCall(mobile: String) {
        AppUtils.dialNumber(this, mobile)
    }

    private fun onTxtSms(mobile: String) {
        AppUtils.sendSms(this, mobile, "")
    }

    /**
     * Position 0 is passed because position is only read when the caller is ActivityOrderList.
     */
    private fun onRightClick() {
        showOptions(this, orderId, 0)
    }

    private fun onCenterClick() {
        openCatalog(this, orderId)
    }

    /**
     * The dialog is shown on the activity handed in, while the strings still come from this
     * activity.
     */
    private fun showInfoDialog(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(activity, getString(R.string.error), getString(R.string.wrong_data))
    }

    inner class OrderItemAdapter : RecyclerView.Adapter<OrderItemAdapter.ItemViewHolder>() {
        private fun openProduct(order: ActivityViewOrder, item: ListStruct, v: View) {
            val productId = item.product_id
            ProductDao.openProductView(order, productId)
        }

        override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
            // items is non-null here, because getItemCount returns 0 while it is null, so no
            // positions are bound.
            val item = items!![position]

            // The name is resolved in order: product name, then the SKU name when sku_id > 0, then
            // the product name again when product_id > 0. It is written back into the item, so
            // later binds skip the lookups.
            if (item.name.isEmpty())
                item.name = ProductDao.getProductName(item.product_id)
            if (item.name.isEmpty() && item.sku_id > 0)
                item.name = SkuRepo.getName(item.sku_id)
            else if (item.name.isEmpty() && item.product_id > 0)
                item.name = ProductDao.getProductName(item.product_id)
            // The name and the count line are joined with an HTML break. The count is formatted by
            // PriceFormatter.format2 and followed by the item's unit.
            viewHolder.nameView.text = Html.fromHtml(item.name + "<br>" + getString(R.string.number)+ ": " + PriceFormatter.format2(item.count) + " " + item.unit)
            // The image key is built from the product id; product 15 gives "product_15".
            viewHolder.imageLoader.loadImage(this@ActivityViewOrder.self, "product_" + item.product_id, viewHolder.imageView, 0L)

            viewHolder.layout.setOnClickListener { v -> openProduct(this@ActivityViewOrder, item, v) }

        }

        /**
         * Each row is inflated without being attached to the parent, because the RecyclerView
         * attaches it.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ItemViewHolder {
            val itemView = LayoutInflater.from(this@ActivityViewOrder)
                    .inflate(R.layout.row_view_order_item, viewGroup, false)
            return ItemViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val layout: LinearLayout = itemView.findViewById(R.id.itemLayout)
            val nameView = itemView.findViewById<TextView>(R.id.nameView)
            private val unitView = itemView.findViewById<TextView>(R.id.unitView)
            private val hiddenView = itemView.findViewById<TextView>(R.id.hiddenView)
            private val priceView = itemView.findViewById<TextView>(R.id.priceView)
            val imageView = itemView.findViewById<RoundedImageView>(R.id.imageView)
            /**
             * Each holder owns its own loader instance.
             */
            val imageLoader = ImageLoader()

            init {
                hiddenView.visibility = View.GONE
                nameView.tag = "m"
                AppUtils.applyFontToViews(layout)
            }
        }
    }

    companion object {

        /**
         * Builds the action bottom sheet with four rows. Only the delete row uses position and
         * builder, to update the list screen and close the sheet.
         */
        fun showOptions(activity: Activity, orderId: Long, position: Int) {
            val builder = DialogBuilder(activity)
            val taskLayout = activity.layoutInflater.inflate(R.layout.layout_task_bottom_sheet_dialog, null)
            val txtTitle = taskLayout.findViewById<TextView>(R.id.txtTitle)
            txtTitle.setText(activity.getString(R.string.buy_sell))
            val layout = taskLayout.findViewById<LinearLayout>(R.id.layout)

            AppUtils.addTitledRow(activity, layout, activity.getString(R.string.open)
                    , activity.getString(R.string.buy_sell)) { openBuySell(orderId, activity) }

            AppUtils.addTitledRow(activity, layout, activity.getString(R.string.order)
                    , activity.getString(R.string.view)) { openViewOrder(activity, orderId) }

            AppUtils.addTitledRow(activity, layout, activity.getString(R.string.catalog)
                    , activity.getString(R.string.list)) { openCatalog(activity, orderId) }

            AppUtils.addTitledRow(activity, layout, activity.getString(R.string.delete)
                    , activity.getString(R.string.remove)) { confirmDelete(activity, orderId, position, builder) }
            AppUtils.showBottomSheet(activity, builder, taskLayout)
        }

        private fun confirmDelete(activity: Activity, orderId: Long, position: Int, builder: DialogBuilder) {
            // Only deletion is limited to admins here. The other rows open their screens without a
            // check in this code.
            if (PermissionManager.isAdmin().not()) {
                AppUtils.showMessage(activity, R.string.access_denied)
                return
            }

            val s1 = AppUtils.wrapRedFont(activity.getString(R.string.the_record))
            // The confirmation names the person linked to the order, found through the order's
            // person id.
            val s2 = PersonDao.getName(OrderTableView.getPersonId(orderId))

            AppDialogs.showTwoButtonDialogWithDefaults(activity, "$s1 : $s2",
                    activity.getString(R.string.do_remove), yesClick = { deleteOrder(orderId, activity, position, builder) })

        }

        private fun deleteOrder(orderId: Long, activity: Activity, position: Int, builder: DialogBuilder) {
            OrderTableView.deleteOrder(orderId, true)
            AppUtils.showMessage(activity, R.string.remove_successful)
            // On the view screen the activity simply finishes. On the list screen the entry is
            // removed in place, and only that branch dismisses the sheet.
            if (activity is ActivityViewOrder)
                activity.finish()
            else if (activity is ActivityOrderList) {
                // The item is taken at the given position and then looked up again with indexOf,
                // which returns its first index in filteredOrders. That index is used for the
                // adapter notification before the item is removed from both orders and
                // filteredOrders.
                val item = activity.filteredOrders[position]
                val itemPosition = activity.filteredOrders.indexOf(item)
                activity.mAdapter.notifyItemRemoved(itemPosition)
                activity.orders.remove(item)
                activity.filteredOrders.remove(item)
                builder.dismiss()

            }
        }

        private fun openCatalog(activity: Activity, orderId: Long) {
            activity.startActivity(Intent(activity, ActivityStartCatalog::class.java).putExtra("orderr_id", orderId))
        }

        private fun openBuySell(orderId: Long, activity: Activity) {
            val personId = OrderTableView.getPersonId(orderId)
            // The order's person id is passed as "buyer_id" along with the order id.
            activity.startActivity(Intent(activity, ActivityAddOrEditBuySell::class.java).putExtra("buyer_id", personId).putExtra("orderr_id", orderId))
        }

        private fun openViewOrder(activity: Activity, orderId: Long) {
            activity.startActivity(Intent(activity, ActivityViewOrder::class.java).putExtra("orderr_id", orderId))
        }
    }

}
