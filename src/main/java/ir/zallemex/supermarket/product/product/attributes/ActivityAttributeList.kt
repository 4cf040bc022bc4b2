/*
 * Lists every non-removed SKU attribute in a RecyclerView, each with its non-removed value names
 * shown on one line. reloadItems rebuilds the shared items list from the database and notifies the
 * adapter. It runs on every onResume and on pull-to-refresh, so changes made in
 * ActivityAddOrEditAttrValue appear on return. Tapping a row opens the editor for that id, its
 * description view opens the shared delete sheet, and the add button asks whether the new
 * attribute is textual or visual.
 */
package ir.zallemex.supermarket.product.product.attributes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.sku.SkuAttributeTable
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyRecyclerView

class ActivityAttributeList : SecureBaseActivity() {

    /**
     * One list row: the attribute's id, name and type, plus its value names joined in advance for
     * display.
     */
    class AttributeItem {
        var id: Long = 0
        var name: String = ""
        var valuesText: String = ""
        var type: Long = 0
    }

    /**
     * Backing list for the adapter; confirmDelete in the editor class also removes entries from it
     * by position.
     */
    val items: ArrayList<AttributeItem> = ArrayList()

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: AttributeAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.layout_recyclerview_blank)
        this.recyclerView = this.findViewById(R.id.my_recycler_view)
        this.setHeaderTitle(this.getString(R.string.list_of_attribute))
        this.recyclerView.setHasFixedSize(true)
        this.recyclerView.setLayoutManager(LinearLayoutManager(this))
        this.mAdapter = AttributeAdapter()
        this.recyclerView.setAdapter(this.mAdapter)
        // The spinner is stopped at once because the reload runs directly on this thread.
        this.swipeRefreshLayout.setOnRefreshListener {
            this.swipeRefreshLayout.isRefreshing = false
            this.reloadItems()
        }
        this.findViewById<View>(R.id.add_btn).setOnClickListener { showAddChooser(this.self) }
    }

    override fun onResume() {
        super.onResume()
        this.reloadItems()
        // The help dialog appears only on the first resume. The preference defaults to true and is
        // set to false right after the dialog is shown.
        if (SupermarketApp.prefs.getBoolean("sku_attribute_help", true)) {
            AppDialogs.showTwoButtonDialogWithDefaults(this.self, this.getString(R.string.warning), this.getString(R.string.attribute_help_dialog), negativeText = "")
            SupermarketApp.prefs.edit().putBoolean("sku_attribute_help", false).apply()
        }
    }

    /**
     * Works in two passes: first it reads all attributes, then it runs one query per attribute for
     * its values. Each value name is followed by " - ", so values Red and Blue give "Red - Blue -
     * ", and an attribute with no values gets an empty string.
     */
    fun reloadItems() {
        this.items.clear()
        val db = SupermarketApp.database
        val cursor = db.rawQuery("SELECT * FROM sku_attribute WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val item = AttributeItem()
            item.id = Extensions.getCursorLong(cursor, "sku_attribute_id")
            item.name = Extensions.getCursorString(cursor, "name")
            item.type = Extensions.getCursorLong(cursor, "type")
            this.items.add(item)
        }
        cursor.close()
        for (item in this.items) {
            val valuesCursor = db.rawQuery("SELECT * FROM sku_value WHERE sku_attribute_id = ${item.id} AND remove = 0", null)
            var text = ""
            while (valuesCursor.moveToNext()) {
                text += Extensions.getCursorString(valuesCursor, "name") + " - "
            }
            item.valuesText = text
            valuesCursor.close()
        }
        // Rebinds the whole list, since items was cleared and refilled.
        this.mAdapter.notifyDataSetChanged()
    }

    inner class AttributeAdapter : RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder>() {

        /**
         * Wraps the shared simple item layout and hides its image area and count_text_label, which
         * this list does not use.
         */
        inner class AttributeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.container)
            val nameView: TextView = view.findViewById(R.id.title)
            val editView: TextView = view.findViewById(R.id.description)
            val valuesView: TextView = view.findViewById(R.id.count_text)
            val imageView: RoundedImageView = view.findViewById(R.id.image_view)

            init {
                view.findViewById<View>(R.id.image_layout).visibility = View.GONE
                view.findViewById<View>(R.id.count_text_label).visibility = View.GONE
                AppUtils.applyFontToViews(container)
            }

            val countLabel: TextView = view.findViewById(R.id.count_label)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AttributeViewHolder {
            val itemView = this@ActivityAttributeList.layoutInflater.inflate(R.layout.layout_item_simple, viewGroup, false)
            return AttributeViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return this@ActivityAttributeList.items.size
        }

        /**
         * The name is bolded through wrapBold and rendered as HTML; valuesText is also parsed as
         * HTML.
         */
        override fun onBindViewHolder(viewHolder: AttributeViewHolder, i: Int) {
            val item = this@ActivityAttributeList.items[i]
            viewHolder.nameView.text = Html.fromHtml(AppUtils.wrapBold(item.name))
            viewHolder.valuesView.text = Html.fromHtml(item.valuesText)
            viewHolder.countLabel.text = this@ActivityAttributeList.getText(R.string.value)

            viewHolder.container.setOnClickListener {
                this@ActivityAttributeList.startActivity(Intent(this@ActivityAttributeList.self, ActivityAddOrEditAttrValue::class.java)
                        .putExtra("sku_attribute_id", item.id))
            }
            // The position is found with indexOf when the view is tapped, not at bind time, so it
            // matches the list as it is at that moment.
            viewHolder.editView.setOnClickListener { ActivityAddOrEditAttrValue.showDeleteDialog(this@ActivityAttributeList.self, item.id, this@ActivityAttributeList.items.indexOf(item)) }
        }
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ActivityAttributeList::class.java))
        }

        /**
         * Asks which kind of attribute to create. The first callback opens the editor without a
         * type extra, so it reads type 0. The trailing callback passes type 1, which the editor
         * treats as a color attribute.
         */
        fun showAddChooser(activity: Activity) {
            AppDialogs.showTwoButtonDialogWithDefaults(activity, activity.getString(R.string.add), activity.getString(R.string.with_which_attribute), activity.getString(R.string.textual_attribute), activity.getString(R.string.visual_attribute), {
                activity.startActivity(Intent(activity, ActivityAddOrEditAttrValue::class.java))
            }) {
                activity.startActivity(Intent(activity, ActivityAddOrEditAttrValue::class.java).putExtra("type", 1))
            }
        }
    }
}
