/*
 * Builds a screen that creates or edits a catalog, which is a title plus an ordered list of
 * product and sku references saved to the "catalog" table. onCreate reads catalog_id, and a
 * positive id switches the screen into edit mode, which fills edtTitle and items from the stored
 * row. The single items list is shared by the adapter, the drag callback, the product selector and
 * both save paths, so every change to the list goes through it. The bottom view calls onConfirmed,
 * which either inserts a new row or updates the existing one and then finishes the activity.
 */
package ir.zallemex.supermarket.order.catalog

import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.marketer.PermissionManager
import app.media.BackgroundJob
import app.media.ImageLoader
import com.makeramen.roundedimageview.RoundedImageView
import database.KeyValue
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import sku.SkuRepo
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyRecyclerView
import tools.my_selector.product.ActivityProductSelect

class ActivityAddOrEditCatalog : SecureBaseActivity() {
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: CatalogAdapter
    /**
     * Zero means a new catalog; any positive value is the row being edited, since locked is
     * derived as catalogId > 0.
     */
    private var catalogId: Long = 0
    lateinit var edtTitle: MyEditText

    /**
     * Each entry is "product<id>" or "sku<id>", and list order is both the on-screen order and the
     * stored order.
     */
    val items = ArrayList<String>()

    /**
     * Built lazily, so the helper exists once and is attached to the list in onCreate; the
     * callback keeps the activity so it can reach mAdapter.
     */
    private val touchHelperLazy:ItemTouchHelper by lazy {
        ItemTouchHelper(CatalogTouchCallback(this))
    }

    /**
     * In edit mode this hands off to submitEdit; otherwise it requires a non-empty title before
     * inserting a new row.
     */
    override fun onConfirmed() {
        if(isLocked){
            submitEdit()
            return
        }
        val title = edtTitle.string

        if (title.isEmpty()) {
            AppUtils.showMessage(this, R.string.enter_catalog_title)
            return
        }

        val fields: ArrayList<KeyValue> = ArrayList()
        fields.add(KeyValue("title", "$title"))
        // For items ["product12", "sku7"] the stored content becomes "product12#sku7#".
        fields.add(KeyValue("content", "${getItemsText()}"))

         TableOps.insertRow("catalog", fields,true)

        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_or_edit_catalog)

        catalogId = intent.getLongExtra("catalog_id", 0)

        if (!PermissionManager.isAdmin()) {
            showErrorAndExit()
        }

        // Set from the id before the header text and the loadCatalog call, since both branches
        // below read isLocked.
        locked = catalogId > 0

        val headerText = if(isLocked)
            "ویرایش کاتالوگ"
        else
            "ثبت کاتالوگ جدید"

        setHeaderTitle(headerText)

        val container = findViewById<LinearLayout>(R.id.container)

        val btnAddProducts = MyBtn(
            this,
            text = "افزودن کالا به کاتالوگ",
            onClick = {
                ActivityProductSelect.openSelector(self, selected = items) { products ->
                    onProductsSelected(products)
                }
            })

        container.gravity= Gravity.CENTER

        edtTitle = MyEditText(
            this,
            null,
            hint = "عنوان کاتالوگ"
        )

        // Both views are inserted at index 0, so edtTitle, added second, ends up above the button.
        container.addView(btnAddProducts,0)

        container.addView(edtTitle,0)

        recyclerView = findViewById(R.id.recyclerView1)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        mAdapter = CatalogAdapter()

        recyclerView.setAdapter(mAdapter)

        // Attached to the inner recycleView of MyRecyclerView rather than to the wrapper.
        touchHelperLazy.attachToRecyclerView(recyclerView.recycleView)

        bottomView.setClickListener(BackgroundJob({
            onConfirmed()
        }))

        // Runs after edtTitle is created, because it writes the stored title into it.
        if(isLocked)
            loadCatalog()

        swipeRefreshLayout.setOnRefreshListener {
            mAdapter.notifyDataSetChanged()
        }

        // Checked only once, at creation, so the message reflects the list as it is at this point.
        if (items.size == 0) {
            recyclerView.showMessage(R.drawable.ic_cross_circle, R.string.no_data)
        }
    }

    fun submitEdit(){
        // Uses the same title and content encoding as the insert path, keyed by catalog_id.
        val fields: ArrayList<KeyValue> = ArrayList()
        fields.add(KeyValue("title", "${edtTitle.string}"))
        fields.add(KeyValue("content", "${getItemsText()}"))

        TableOps.updateRowsWhere(
            "catalog",
            fields,
            KeyValue("catalog_id", "$catalogId"),
            true
        )

        AppUtils.showMessage(this,R.string.saved)

        finish()
    }

    private fun onProductsSelected(products: ArrayList<String>) {
        // Replaces the whole list rather than appending, which matches the selector receiving the
        // current items as its starting selection.
        items.clear()
        items.addAll(products)
        mAdapter.notifyDataSetChanged()
    }

    // Joins the non-empty items, each followed by '#'
    fun getItemsText():String{
        var res = ""
        for(s in items){
            if(s.isNotEmpty()){
                res+="$s#"
            }
        }
        return res
    }

    fun loadCatalog(){
        // Cleared first so that calling this again does not duplicate entries.
        items.clear()

        val cursor = SupermarketApp.database.rawQuery(
        "SELECT * FROM catalog WHERE  catalog_id = $catalogId",
        null
        )

        if (cursor.moveToFirst())
        {
            val title = Extensions.getCursorString(cursor, "title")
            edtTitle.setText(title)

            val content = Extensions.getCursorString(cursor, "content")
            // The trailing '#' produces an empty last element, for example "product12#sku7#" gives
            // ["product12", "sku7", ""], and the isNotEmpty check drops it.
            val ids = content.split("#")
            ids.forEach {
                if(it.isNotEmpty())
                    items.add(it)
            }
        }

        cursor.close()

    }

    /**
     * Reads and mutates the activity's items directly, so it has no list of its own.
     */
    inner class CatalogAdapter : RecyclerView.Adapter<CatalogAdapter.CatalogViewHolder>() {

        inner class CatalogViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            val container: LinearLayout = itemView.findViewById(R.id.item_container)
            val nameView: TextView = itemView.findViewById(R.id.title)
            private val subtitleView: TextView = itemView.findViewById(R.id.status)
            private val hiddenView: TextView = itemView.findViewById(R.id.hidden)
            val actionView: TextView = itemView.findViewById(R.id.action)
            val imageView: RoundedImageView = itemView.findViewById(R.id.imageView)
            val imageLoader: ImageLoader = ImageLoader()

            init {
                actionView.visibility = View.VISIBLE
                hiddenView.visibility = View.GONE
                nameView.tag = "m"
                actionView.text = getString(R.string.delete)
                AppUtils.applyFontToViews(container)
            }
        }

        /**
         * Removes the entry and then inserts it at the target index; for [a, b, c] with from = 0
         * and to = 2, removal gives [b, c] and insertion gives [b, c, a]. The caller sends the
         * adapter notification.
         */
        fun moveItem(from: Int, to: Int) {
            photoTaken = true
            val itemFrom = items[from]

            items.removeAt(from)
            if (to < from) {
                items.add(to, itemFrom)
            } else
                items.add(to, itemFrom)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CatalogViewHolder {
            val view =
                LayoutInflater.from(this@ActivityAddOrEditCatalog)
                    .inflate(R.layout.item_textview, parent, false)

            return CatalogViewHolder(view)
        }

        override fun onBindViewHolder(holder: CatalogViewHolder, position: Int) {
            bindItem(holder, position)
        }

        private fun bindItem(holder: CatalogViewHolder, position: Int) {
            val item = items[position]
            val cardId = 0L
            var productId = 0L
            var skuId = 0L

            // Each item is stored as "product<id>" or "sku<id>"
            if(item.contains("product"))
                // "product12" becomes 12; toLong throws if the remainder is not numeric.
                productId = item.replace("product","").toLong()

            if(item.contains("sku"))
                skuId = item.replace("sku","").toLong()

            // A positive product id selects the product branch; everything else, including an item
            // matching neither prefix (skuId stays 0), is shown as a sku.
            if(productId>0){
                holder.nameView.text = Html.fromHtml(ProductDao.getProductName(productId))
                holder.imageLoader.loadImage(
                    self,
                    "product_$productId",
                    holder.imageView,
                    cardId
                )

                holder.container.setOnClickListener {
                    ProductDao.openProductView(this@ActivityAddOrEditCatalog,productId)
                }
            }else {
                holder.nameView.text = Html.fromHtml(SkuRepo.getName(skuId))
                holder.imageLoader.loadImage(
                    self,
                    "sku_$skuId",
                    holder.imageView,
                    cardId
                )

                holder.container.setOnClickListener {
                    SkuRepo.openDetail(this@ActivityAddOrEditCatalog,skuId)
                }
            }

            // remove(item) deletes the first equal string, so with duplicate entries the earliest
            // one goes, and a full refresh redraws the positions.
            holder.actionView.setOnClickListener {
                items.remove(item)
                mAdapter.notifyDataSetChanged()
            }

        }
    }

    /**
     * Only vertical drag is enabled; the swipe flags are 0, so onSwiped is not expected to fire.
     */
    private class CatalogTouchCallback(private val activity: ActivityAddOrEditCatalog) :
        ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Adapter positions are read at the moment of the move, and each step of a drag moves
            // the item by these two positions.
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            activity.mAdapter.moveItem(fromPosition, toPosition)
            // moveItem has already changed the data, so this call only animates the change without
            // rebinding every row.
            activity.mAdapter.notifyItemMoved(fromPosition, toPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Disable swipe
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // Shrinks and fades the dragged row as feedback; clearView restores scale and alpha to
            // 1 when the drag ends.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder?.itemView?.scaleY = 0.95f
                viewHolder?.itemView?.alpha = 0.9f
            }
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            viewHolder.itemView.scaleY = 1f
            viewHolder.itemView.alpha = 1f
        }
    }
}
