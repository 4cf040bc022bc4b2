/*
 * Builds an order screen that gathers candidate products and pages through them one fragment per
 * product. Products come from the product table, filtered by the user's permission level and
 * optionally by positive store inventory, or from the products chosen on the previous screen. When
 * an existing order id is passed in, the screen is locked and saved counts are restored onto the
 * loaded products. saveOrder serializes the products with a positive count to JSON and inserts or
 * updates the matching orderr row.
 */
package ir.zallemex.supermarket.order.catalog

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.account.AccountManager
import app.inventory.InventoryDao
import app.marketer.PermissionManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.order.ActivityStartCatalog
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.ProductDao
import java.lang.reflect.Type
import com.google.gson.reflect.TypeToken
import tools.AppDialogs
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import ui.order.OrderTableView

/**
 * [ActivityCatalog] is an activity for creating an order. It collects the
 * products for the order (either from the product table or from the products
 * selected in the previous activity) and shows them in several pages ([CatalogFragment])
 */

class ActivityCatalog : SecureBaseActivity() {

    /**
     * Its page count is read from selectedItems, so notifyDataSetChanged must run after
     * selectedItems is filled.
     */
    lateinit var adapter: CatalogPagerAdapter
    lateinit var view_pager: ViewPager
    lateinit var txtSum: TextView
    lateinit var btnSave: MyBtn
    lateinit var txtShowOlnySelected: TextView

    /**
     * Fields read from the intent are written unchanged into the saved row by saveOrder; a null
     * value is stored as the text "null" through string templates.
     */
    private var title:String? = null
    private var reference:String? = null
    private var customerName:String? = null
    private var personId:Long = 0
    private var orderId:Long = 0
    /**
     * Both flags are set only from intent extras in onCreate, since their setters are private.
     */
    var inventory:Boolean = false
        private set
    var buyPrice:Boolean = false
        private set
    /**
     * Holds the same ListStruct instances as productList, so a count changed through one list is
     * visible through the other.
     */
    val selectedItems:ArrayList<ListStruct> = ArrayList()

    private val productList:ArrayList<ListStruct> = ArrayList()

    /**
     * Comes from the "lock" extra; when true, leaving or saving first requires checkPasswordThen
     * to succeed.
     */
    private var locked2:Boolean = false

    override fun onBackPressed() {
        if (locked2){
            checkPasswordThen {
                super.onBackPressed()
            }
        }else{
            // The exit button finishes without saving, and the save button calls saveOrder.
            AppDialogs
                .showTwoButtonDialog(self,getString(R.string.do_you),getString(R.string.quirt),
                    getString(R.string.save),getString(R.string.exitt),
                    {finish()},null,{saveOrder()})
        }

    }
    //region first created function
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showBottom = false
        setContentView(R.layout.activity_catalog)

        title = intent.getStringExtra("title")
        reference = intent.getStringExtra(OrderTableView.instance.dateTimeColumn)
        customerName = intent.getStringExtra(OrderTableView.instance.infoColumn)
        personId = intent.getLongExtra("person_id",0)
        orderId = intent.getLongExtra("orderr_id",0)
        locked2 = intent.getBooleanExtra("lock",false)

        inventory = intent.getBooleanExtra("inventory",false)
        buyPrice = intent.getBooleanExtra("buy_price",false)

        val fm: FragmentManager = supportFragmentManager
        adapter = CatalogPagerAdapter(fm)
        view_pager = findViewById(R.id.vpPager)
        txtSum = findViewById(R.id.activity_catalog_txtTotalSumPrice)
        btnSave = findViewById(R.id.base_mybtn_ok)
        txtShowOlnySelected = findViewById(R.id.activity_catalog_txtShowOlnySelected)
        view_pager.adapter = adapter

        // A positive orderr_id extra means an existing order is being edited; otherwise a fresh id
        // is generated for the new row saveOrder will insert.
        setLocked(orderId > 0)
        if (!isLocked) {
            orderId = TableOps.generateId("orderr")
        }
        btnSave.setText("ذخیره لیست")

        // Saving and finishing run only inside the password callback when locked2 is set, so a
        // failed check leaves the screen open.
        btnSave.setOnClickListener {
            if (locked2){
                checkPasswordThen {
                    saveOrder()
                    finish()
                }
            }else{
                saveOrder()
                finish()
            }
        }
        // Shows only the products whose count is above zero, for example two of ten items after
        // the user entered quantities.
        txtShowOlnySelected.setOnClickListener {
            val a = ArrayList<ListStruct>()
            productList.forEach { item:ListStruct->
                if (item.count > 0.0){
                    a.add(item)
                }
            }
            OrderTableView.instance.createOrderView(this,a)
        }

        //products come either from the product table, limited by the
        //user's permission level, or from the products chosen on the
        //previous screen
        val rx = ActivityStartCatalog.Companion

        // At view level the screen closes at once, and the notice dialog is registered as a
        // callback for a later activity to show. At granted level only products inserted by the
        // current user name are kept; other levels keep every non-removed product, newest update
        // first.
        if (rx.chkProducts.isChecked){
            val p = PermissionManager.getPermissionLevel(PermissionManager._VIEW_INPUT_PERMISSION)
            if (p == PermissionManager._VIEW_LEVEL){
                SecureBaseActivity.registerCallback {
                    AppDialogs.showTwoButtonDialog(it,getString(R.string.notice),getString(R.string.nosuchproducts))
                }
                finish()
                return
            }
            val name = AccountManager.getUserName()
            val cursor = SupermarketApp.instance.database.rawQuery("SELECT * FROM product where remove = 0 ORDER BY ${ProductDao.updateTimeColumn} desc;",null)
            while (cursor.moveToNext()){
                if (p == PermissionManager._GRANTED_LEVEL){
                    if (Extensions.getCursorString(cursor, ProductDao.insertByUserColumn) != name){
                        continue
                    }
                }
                if (p == PermissionManager._VIEW_LEVEL){
                    continue
                }
                val listStruct = ListStruct()
                listStruct.product_id = Extensions.getCursorLong(cursor,"product_id")
                listStruct.name = Extensions.getCursorString(cursor,"name")
                listStruct.selectedPriceColumName = "sell_price"
                listStruct.unit = Extensions.getCursorString(cursor,"unit")
                // The fee is read from the column named in selectedPriceColumName, so both must
                // change together.
                listStruct.fee = Extensions.getCursorDouble(cursor,listStruct.selectedPriceColumName)
                listStruct.sub_unit = Extensions.getCursorString(cursor,"unit_sub")
                listStruct.invoice_info = Extensions.getCursorString(cursor,"invoice_info")
                // A product has sub-units whenever its zarib value is non-zero.
                listStruct.haveSubProduct = !(Extensions.getCursorDouble(cursor,"zarib") == 0.0)
                listStruct.count = 0.0
                listStruct.tax = Extensions.getCursorDouble(cursor,"tax")
                productList.add(listStruct)
            }
            cursor.close()
        }else{
            // Entries containing "sku" are skipped; the rest have "product" stripped and are
            // parsed as an id, so "product42" loads product 42.
            rx.selectedProducts.map { it.toString() }.forEach {p:String->
                if (!p.contains("sku")){
                    val product = LedgerQueries.loadProduct(p.replace("product","").toLong())
                    val listStruct = ListStruct()
                    listStruct.product_id = product.id
                    listStruct.name = product.name
                    listStruct.selectedPriceColumName = "sell_price"
                    listStruct.unit = product.unit
                    listStruct.fee = product.sellPrice
                    listStruct.sub_unit = product.unitSub
                    listStruct.invoice_info = product.invoiceInfo
                    listStruct.haveSubProduct = !(product.zarib.toDouble() == 0.0)
                    listStruct.count = 0.0
                    listStruct.tax = product.tax
                    productList.add(listStruct)
                }
            }
        }

        //keep only products that have a positive inventory
        if (rx.chkProducts.isChecked && rx.chkProductsByInventory.isChecked){
            val tempProductList = InventoryDao.loadStoreInventory()
            val listToRemove = ArrayList<ListStruct>()
            listToRemove.addAll(productList)
            listToRemove.forEach {
                //find selected products from inventory list
                val p = tempProductList.filter {
                    t:database.Models.Totals -> t.productId == it.product_id
                }
                if (p.isNotEmpty()){
                    if (p.first().balance <= 0.0){
                        productList.remove(it)
                    }
                }else{
                    productList.remove(it)
                }
            }
            listToRemove.clear()
        }

        selectedItems.addAll(productList)
        // An empty list, for example when every product was dropped by the inventory filter,
        // closes the screen with a deferred notice.
        if (productList.size == 0){
            SecureBaseActivity.registerCallback {
                AppDialogs.showTwoButtonDialog(it,getString(R.string.notice),getString(R.string.nosuchproducts))
            }
            finish()
            return
        }

        // For an existing order, the saved JSON is parsed and each matching product_id gets back
        // its saved count. Saved entries whose product is no longer loaded are ignored.
        if (isLocked){
            val type: Type =
                TypeToken.getParameterized(MutableList::class.java, ListStruct::class.java).type

            val content = OrderTableView.instance.getContent(orderId)
            val contentList = GsonBuilder().create()
                .fromJson<ArrayList<ListStruct>>(content,type)
            productList.forEach { item:ListStruct->
                contentList.forEach { saved:ListStruct->
                    if (item.product_id == saved.product_id){
                        item.count = saved.count
                    }
                }
            }
        }

        adapter.notifyDataSetChanged()
    }

    //endregion

    //region view pager to show the list of products
    inner class CatalogPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return selectedItems.size
        }
        /**
         * Each page gets only its position, so the fragment depends on this activity's
         * selectedItems order.
         */
        override fun getItem(position: Int): Fragment {
            return CatalogFragment.newInstance(position)
        }
    }
    //endregion

    //region function to save the order to database
    fun saveOrder(){
        // Only products with a positive count are serialized, so a product set back to zero drops
        // out of the saved content.
        val list = ArrayList<ListStruct>()
        productList.forEach { item:ListStruct->
            if (item.count > 0){
                list.add(item)
            }
        }
        val content = Gson().toJson(list)
        val keyValueList = ArrayList<KeyValue>()
        keyValueList.add(KeyValue("title","$title"))
        keyValueList.add(KeyValue(OrderTableView.instance.infoColumn,"$customerName"))
        keyValueList.add(KeyValue(OrderTableView.instance.dateTimeColumn,"$reference"))
        keyValueList.add(KeyValue("person_id","$personId"))
        keyValueList.add(KeyValue("content","$content"))
        keyValueList.add(KeyValue(OrderTableView.instance.dateTimeColumn,"$reference"))
        // The row is inserted when no non-removed row exists for this orderr_id, and updated
        // otherwise. orderr_id is added to the values only on insert, because on update it serves
        // as the WHERE key.
        val c = SupermarketApp.instance.database.rawQuery("SELECT * FROM orderr WHERE orderr_id = $orderId and remove = 0",null)
        if (c.count == 0){
            keyValueList.add(KeyValue("orderr_id","$orderId"))
            TableOps.insertRow("orderr",keyValueList,true)
        }else{
            TableOps.updateRowsWhere("orderr",keyValueList,KeyValue("orderr_id","$orderId"),true)
        }
        c.close()
        list.clear()
    }
    //endregion

}
