/*
 * Shows one stored catalog as a list of products and SKUs, and provides a shared bottom-sheet menu
 * of catalog actions. ActivityViewCatalog reads the catalog row from the local database on every
 * resume and splits its content into tokens. The inner CatalogAdapter turns each token into a
 * named row with an image that opens the product or SKU. The companion object holds the menu and
 * its actions, which any Activity can call: toggling the online state, opening, editing, deleting
 * and publishing the catalog online. Publishing posts a Volley request and, on success, shows the
 * returned URL with share, copy and QR-code controls.
 */
package ir.zallemex.supermarket.order.catalog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.account.AccountManager
import app.catalog.CatalogRepository
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape
import com.makeramen.roundedimageview.RoundedImageView

import dialog.DialogBuilder

import network.JsonPostRequest

import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.product.product.ProductDao

import app.media.ImageLoader

import org.json.JSONObject

import app.marketer.PermissionManager

import app.person.balance.PersonDao

import premium.PremiumManager

import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorBackgroundBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorColorsBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorLogoBuilderScope
import com.github.alexzhirkevich.customqrgenerator.vector.dsl.QrVectorShapesBuilderScope

import sku.SkuRepo

import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.activity.buy.ActivityActivationNew
import tools.custom_views.MyRecyclerView

class ActivityViewCatalog : SecureBaseActivity() {
    /**
     * Read from the catalog_id extra in onCreate. It stays 0 when the extra is missing, and every
     * query and menu action on this screen keys on it.
     */
    private var catalogId: Long = 0
    lateinit var adapter: CatalogAdapter
    lateinit var recyclerView: MyRecyclerView
    /**
     * Raw catalog tokens such as product12 or sku5. loadCatalog refills the list and the adapter
     * reads it by position.
     */
    val items = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_catalog)
        catalogId = intent.getLongExtra("catalog_id", 0L)
        // Calls showErrorAndExit when PermissionManager does not report an admin; the rest of
        // onCreate still runs in this same call.
        if (!PermissionManager.isAdmin()) showErrorAndExit()
        recyclerView = findViewById(R.id.my_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = CatalogAdapter()
        recyclerView.setAdapter(adapter)
        disableRefresh()
        // The bottom card opens the editor, and the right label opens the same menu the catalog
        // list uses. Position 0 is passed because no list row is involved on this screen.
        bottomView.cardView.setOnClickListener { onEditClick(it) }
        bottomView.txtRight.setOnClickListener { onMenuClick(it) }
    }

    private fun onEditClick(view: View) {
        val i = Intent(this, ActivityAddOrEditCatalog::class.java)
        i.putExtra("catalog_id", catalogId)
        startActivity(i)
    }

    private fun onMenuClick(view: View) {
        showCatalogMenu(this@ActivityViewCatalog, catalogId, 0)
    }

    /**
     * Reloading here, not only in onCreate, makes changes saved in ActivityAddOrEditCatalog
     * visible when the user comes back to this screen.
     */
    override fun onResume() {
        disableRefresh()
        loadCatalog()
        super.onResume()
    }

    /**
     * Rebuilds items from the single matching catalog row, sets the header title and refreshes the
     * adapter. If no row matches, items stays empty and the title is left unchanged.
     */
    fun loadCatalog() {
        items.clear()
        val cur = SupermarketApp.database.rawQuery("SELECT * FROM catalog WHERE  catalog_id = $catalogId LIMIT 1", null)
        if (cur.moveToFirst()) {
            // entries are stored as "#"-separated "product<id>" / "sku<id>" tokens
            val content = Extensions.getCursorString(cur, "content")
            // Splitting on # leaves empty strings at leading, trailing or doubled separators, so
            // those are skipped: #product3#sku7# yields product3 and sku7.
            for (s in content.split("#")) {
                if (s.isNotEmpty()) {
                    items.add(s)
                }
            }
            val title = Extensions.getCursorString(cur, "title")
            setHeaderTitle(title)
            // Falls back to the generic catalog label when the stored title is empty.
            if (titleText.isEmpty()) setHeaderTitle(getString(R.string.cat))
        }
        // The cursor is closed before the adapter refresh; the adapter reads only items, never the
        // cursor.
        cur.close()
        adapter.notifyDataSetChanged()
    }

    /**
     * Binds the tokens in items to item_rect_product rows. getItemCount reads items directly, so
     * loadCatalog must call notifyDataSetChanged after it changes the list.
     */
    inner class CatalogAdapter : RecyclerView.Adapter<CatalogAdapter.CatalogViewHolder>() {

        override fun onBindViewHolder(holder: CatalogViewHolder, position: Int) {
            bindItem(holder, position)
        }

        /**
         * Strips the prefix and parses the rest: product12 gives productId 12 and sku5 gives
         * letterId 5. A token with neither prefix leaves both ids at 0 and is bound through the
         * SKU branch with id 0. A remainder that is not a whole number makes toLong throw
         * NumberFormatException.
         */
        fun bindItem(viewHolder: CatalogViewHolder, position: Int) {
            val item = items[position]
            var letterId = 0L
            var productId = 0L
            if (item.contains("product")) {
                productId = item.replace("product", "").toLong()
            }
            if (item.contains("sku")) {
                letterId = item.replace("sku", "").toLong()
            }
            if (productId > 0) {
                // Names go through Html.fromHtml, so any markup stored in them is rendered rather
                // than shown as text. Images are looked up by the key product_ followed by the id,
                // or sku_ followed by the id in the other branch.
                viewHolder.titleView.text = Html.fromHtml(ProductDao.getProductName(productId))
                viewHolder.imageLoader.loadImage(self, "product_$productId", viewHolder.roundImage, 0)
                viewHolder.layout.setOnClickListener { openProduct(productId, it) }
            } else {
                viewHolder.titleView.text = Html.fromHtml(SkuRepo.getName(letterId))
                viewHolder.imageLoader.loadImage(self, "sku_$letterId", viewHolder.roundImage, 0)
                viewHolder.layout.setOnClickListener { openSku(letterId, it) }
            }
        }

        private fun openProduct(productId: Long, view: View) {
            ProductDao.openProductView(this@ActivityViewCatalog, productId)
        }

        private fun openSku(letterId: Long, view: View) {
            SkuRepo.openDetail(this@ActivityViewCatalog, letterId)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogViewHolder {
            val v = LayoutInflater.from(this@ActivityViewCatalog).inflate(R.layout.item_rect_product, parent, false)
            return CatalogViewHolder(v)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Caches one row's views. Each holder owns its own ImageLoader, which bindItem uses for
         * that row's image.
         */
        inner class CatalogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layout: LinearLayout = view.findViewById(R.id.product_root)
            val titleView: TextView = view.findViewById(R.id.txtProductTitle)
            private val imageView: TextView = view.findViewById(R.id.pr_img)
            private val posView: TextView = view.findViewById(R.id.b_pos)
            private val priceView: TextView = view.findViewById(R.id.txtPrice)
            val roundImage: RoundedImageView = view.findViewById(R.id.img)
            val imageLoader = ImageLoader()

            init {
                // The position badge is hidden for every row in this list, and fonts are applied
                // once per inflated row rather than on each bind.
                posView.visibility = View.GONE
                titleView.tag = "m"
                AppUtils.applyFontToViews(layout)
            }
        }
    }

    companion object {

        /**
         * Builds and shows the catalog action sheet for any host Activity. adapterPosition matters
         * only when the host is ActivityCatalogList, where deleteCatalog uses it to remove the
         * matching row.
         */
        fun showCatalogMenu(activity: Activity, catalogId: Long, adapterPosition: Int) {
            val bottomSheetDialog = DialogBuilder(activity)
            val view = activity.layoutInflater.inflate(R.layout.box_item_menu, null)
            view.findViewById<TextView>(R.id.txtTitle).text = activity.getString(R.string.selectMainMenu)

            val sub = view.findViewById<LinearLayout>(R.id.llSub)

            AppUtils.addTitledRow(activity, sub, activity.getString(R.string.sendToOnline), activity.getString(R.string.sendToOnlineExp)) {
                addCatalogOnline(activity, catalogId)
            }
            // The visibility toggle row appears only when PremiumManager.isCatalog is true. Its
            // label and explanation are chosen from the current online status, split between 0 and
            // any other value.
            if (PremiumManager.isCatalog) {
                val onlineStatus = CatalogRepository.isOnline(catalogId)
                val btnText = activity.getString(if (onlineStatus == 0) R.string.unable else R.string.enable)
                val exp = activity.getString(if (onlineStatus == 0) R.string.appCatalogOnline else R.string.appCatalogOffline)
                AppUtils.addTitledRow(activity, sub, btnText, exp) { toggleVisibility(catalogId, onlineStatus, bottomSheetDialog, activity, adapterPosition) }
            }
            AppUtils.addTitledRow(activity, sub, activity.getString(R.string.visitUrl), activity.getString(R.string.visitUrlExp)) {
                openCatalogView(activity, catalogId)
            }

            AppUtils.addTitledRow(activity, sub, activity.getString(R.string.edit), activity.getString(R.string.editfollowerDetail)) {
                openEditCatalog(activity, catalogId)
            }
            AppUtils.addTitledRow(activity, sub, activity.getString(R.string.delete), activity.getString(R.string.deletefollowerDetail)) {
                confirmDeleteCatalog(activity, catalogId, adapterPosition, bottomSheetDialog)
            }
            AppUtils.showBottomSheet(activity, bottomSheetDialog, view)
        }

        /**
         * Maps status 1 to 0 and every other value to 1, so both 0 and 2 become 1. It saves the
         * new state, then dismisses and rebuilds the sheet so the toggle row shows it. A list host
         * also reloads its catalogs.
         */
        private fun toggleVisibility(catalogId: Long, onlineStatus: Int, bottomSheetDialog: DialogBuilder, activity: Activity, adapterPosition: Int) {
            val newState = if (onlineStatus == 1) 0 else 1
            CatalogRepository.setOnlineState(catalogId, newState)
            bottomSheetDialog.dismiss()
            showCatalogMenu(activity, catalogId, adapterPosition)
            if (activity is ActivityCatalogList) activity.loadCatalogs()
        }

        private fun openCatalogView(activity: Activity, catalogId: Long) {
            activity.startActivity(Intent(activity, ActivityViewCatalog::class.java).putExtra("catalog_id", catalogId))
        }

        private fun openEditCatalog(activity: Activity, catalogId: Long) {
            activity.startActivity(Intent(activity, ActivityAddOrEditCatalog::class.java).putExtra("catalog_id", catalogId))
        }

        /**
         * Non-admins get a message and no dialog. Admins see the catalog title beside a red label
         * and must confirm before deleteCatalog runs.
         */
        private fun confirmDeleteCatalog(activity: Activity, catalogId: Long, adapterPosition: Int, bottomSheetDialog: DialogBuilder) {
            if (!PermissionManager.isAdmin()) {
                AppUtils.showMessage(activity, R.string.youAreNotAdmin)
                return
            }

            val title = "${AppUtils.wrapRedFont(activity.getString(R.string.unable2))} : ${CatalogRepository.getStringValue("catalog", "title", catalogId)}"
            AppDialogs.showTwoButtonDialogWithDefaults(activity, title, activity.getString(R.string.yes)) {
                deleteCatalog(catalogId, activity, adapterPosition, bottomSheetDialog)
            }
        }

        /**
         * After the repository call, a viewer host simply finishes. A list host instead notifies
         * its adapter of the removal at the row's index, removes the item from allCatalogs and
         * visibleCatalogs, and dismisses the sheet.
         */
        private fun deleteCatalog(catalogId: Long, activity: Activity, adapterPosition: Int, bottomSheetDialog: DialogBuilder) {
            CatalogRepository.setOnline(catalogId, true)
            AppUtils.showMessage(activity, R.string.selectRealPos)
            if (activity is ActivityViewCatalog) {
                activity.finish()
            } else if (activity is ActivityCatalogList) {
                val item = activity.visibleCatalogs[adapterPosition]
                val pos = activity.visibleCatalogs.indexOf(item)
                activity.mAdapter.notifyItemRemoved(pos)
                activity.allCatalogs.remove(item)
                activity.visibleCatalogs.remove(item)
                bottomSheetDialog.dismiss()
            }
        }

        /**
         * Shows a loading dialog and posts the publish request. Both listeners dismiss that dialog
         * before handling the outcome.
         */
        private fun addCatalogOnline(activity: Activity, catalogId: Long) {
            val dialog = AppUtils.createLoadingDialog(activity)

            val listener: Response.Listener<String> = Response.Listener { response -> handleAddResponse(dialog, activity, response) }
            val errorListener: Response.ErrorListener = Response.ErrorListener { error -> handleAddError(dialog, activity, error) }

            val request: JsonPostRequest = AddCatalogRequest(catalogId, listener, errorListener)
            // DefaultRetryPolicy takes the timeout in milliseconds, the retry count and the
            // backoff multiplier. These values mean one attempt that gives up after 10 seconds,
            // with no retries.
            request.setRetryPolicy(DefaultRetryPolicy(
                    10000,
                    0,
                    1.0f
            ))
            SupermarketApp.addToRequestQueue(request, "")
        }

        /**
         * The plain string error marks a failed send. Otherwise the body is checked as JSON for a
         * module_expire result, and any other response is treated as the catalog URL itself.
         */
        private fun handleAddResponse(dialog: Dialog, activity: Activity, response: String) {
            AppUtils.dismissSafely(dialog)

            if (response == "error") {
                AppUtils.showMessage(activity, R.string.failSend)
                return
            }

            val obj: JSONObject = AppUtils.parseJsonObjectSafe(response)
            val resultType = AppUtils.getOptString(obj, "result")

            if (resultType == "module_expire") {
                val message = AppUtils.getOptString(obj, "message")
                // This dialog leads to ActivityActivationNew. It uses the server's message when
                // one is present and the login prompt text when the message is empty.
                AppDialogs.showTwoButtonDialogWithDefaults(
                        activity,
                        activity.getString(R.string.linkExp),
                        message.ifEmpty { activity.getString(R.string.needLogin) },
                        "برو به بخش افزونه ها",
                        ""
                ) {
                    openActivation(activity)
                }
                return
            }

            val dg = activity.layoutInflater.inflate(R.layout.box_catalog_url, null)
            val finalDialog = AppDialogs.createStyledDialog(activity, dg)
            // The dialog is shown before its views are filled. Because the views filled below
            // belong to the same inflated view dg, the later changes still appear. Nothing is
            // shown if the activity is already finishing.
            if (!activity.isFinishing) activity.runOnUiThread { showDialog(finalDialog) }

            val rootLayout = dg.findViewById<LinearLayout>(R.id.llSub)
            val btnShare = dg.findViewById<TextView>(R.id.btn_share)
            val btnCopy = dg.findViewById<TextView>(R.id.btn_copy)
            val txtUrl = dg.findViewById<TextView>(R.id.txt_url)
            val urlView = dg.findViewById<TextView>(R.id.txt_text_url)

            btnShare.text = activity.getString(R.string.cat)
            btnCopy.text = activity.getString(R.string.copy)
            urlView.text = Html.fromHtml(activity.getString(R.string.linkOnline))
            // This raw response string is the value that is displayed, opened, copied and encoded
            // as the QR code below.
            txtUrl.text = Html.fromHtml(response)

            btnShare.setOnClickListener { shareCatalog(activity, response, it) }
            btnCopy.setOnClickListener { copyCatalog(activity, response, it) }

            AppUtils.applyFontToViews(dg as ViewGroup)

            val qrOptions = createQrVectorOptions {
                // Configure quiet zone (margin)
                padding = 0.125f
                background {
                    applyBackground(activity, this)
                }
                logo { applyLogo(activity, this) }
                colors { applyColors(activity, this) }
                shapes { applyShapes(this) }
            }

            // QrData.Url wraps the response text as the QR payload. QrCodeDrawable draws it as a
            // vector drawable using the options above, so it scales to whatever size the ImageView
            // is given.
            val textData = QrData.Url(response)
            val qrBitmap = QrCodeDrawable(textData, qrOptions)

            val iv = ImageView(activity)
            iv.setImageDrawable(qrBitmap)
            rootLayout.addView(iv)
            rootLayout.gravity = Gravity.CENTER
            // The ImageView has no layout params until addView assigns them, so the size can only
            // be set after adding it. Both sides use the row_40dp dimension, which keeps the code
            // square.
            iv.layoutParams.width = AppUtils.getDimension2(R.dimen.row_40dp).toInt()
            iv.layoutParams.height = AppUtils.getDimension2(R.dimen.row_40dp).toInt()
            rootLayout.addView(TextView(activity))
            rootLayout.addView(TextView(activity))
            rootLayout.addView(TextView(activity))
        }

        private fun openActivation(activity: Activity) {
            val activationIntent = Intent(activity, ActivityActivationNew::class.java)
            activity.startActivity(activationIntent)
        }

        private fun showDialog(finalDialog: Dialog) {
            finalDialog.show()
        }

        /**
         * Opens the returned URL through AppUtils.openUrl; the view argument is not used.
         */
        private fun shareCatalog(activity: Activity, response: String, view: View) {
            AppUtils.openUrl(activity, response)
        }

        private fun copyCatalog(activity: Activity, response: String, view: View) {
            AppUtils.copyToClipboard(activity, response)
        }

        /**
         * Dismisses the loading dialog before reporting the Volley error, so the dialog does not
         * stay on screen after a failure.
         */
        private fun handleAddError(dialog: Dialog, activity: Activity, error: VolleyError) {
            AppUtils.dismissSafely(dialog)
            AppUtils.showVolleyError(activity, error)
        }

        /**
         * Posts the publish action for one catalog. Volley calls getParams to build the form body
         * of this POST.
         */
        private class AddCatalogRequest(
                private val catalogId: Long,
                listener: Response.Listener<String>,
                errorListener: Response.ErrorListener
        ) : JsonPostRequest(Request.Method.POST, "https://www.shop-server.example/app/supermarket/extra/catalog.php", listener, errorListener) {

            // POST body parameters
            override fun getParams(): MutableMap<String, String> {
                // Starts from the common parameter map, then adds the action name, the catalog id
                // as a decimal string and the account's user name and password from
                // AccountManager.
                val map = AppUtils.buildRequestParams()
                map["action"] = "add_catalog_online"
                map["catalog_id"] = catalogId.toString()
                map["username"] = AccountManager.getUserName()
                map["password"] = AccountManager.getPassword()
                return map
            }
        }

        private fun applyBackground(context: Activity, backgroundOptions: QrVectorBackgroundBuilderScope) {
            backgroundOptions.drawable = ContextCompat.getDrawable(context, R.drawable.round_btn_state8)
        }

        /**
         * Sets the logo drawable along with its size and padding, both given as fractions to the
         * QR library. The circle shape clips the logo to a round area.
         */
        private fun applyLogo(context: Activity, logoOptions: QrVectorLogoBuilderScope) {
            logoOptions.apply {
                drawable = ContextCompat.getDrawable(context, R.drawable.logo)
                size = 0.25f
                padding = QrVectorLogoPadding.Natural(0.2f)
                shape = QrVectorLogoShape.Circle
            }
        }

        /**
         * Dark modules are solid black and light modules use the white color resource, keeping the
         * two clearly apart.
         */
        private fun applyColors(context: Activity, colorOptions: QrVectorColorsBuilderScope) {
            colorOptions.apply {
                dark = QrVectorColor.Solid(Color.BLACK)

                light = QrVectorColor.Solid(ContextCompat.getColor(context, R.color.white))
            }
        }

        /**
         * Rounds the corners of the data pixels by 0.5 and those of the finder balls and frames by
         * 0.25, each value passed as a fraction to the QR library.
         */
        private fun applyShapes(shapeOptions: QrVectorShapesBuilderScope) {
            shapeOptions.apply {
                pixel = QrVectorPixelShape.RoundCorners(0.5f)
                ball = QrVectorBallShape.RoundCorners(0.25f)
                frame = QrVectorFrameShape.RoundCorners(0.25f)
            }
        }
    }
}
