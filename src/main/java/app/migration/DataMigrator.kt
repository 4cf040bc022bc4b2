/*
 * Imports the records of an older on-device database of the app into the current database.
 * migrateData is the entry point: findDatabasePair requires a network connection and, on Android
 * 11 and later, all-files access. It then opens the old db.sqlite from the shared SuperMarket
 * folder or from the signed-in user's subfolder, and accepts it only when the account name stored
 * in it matches that user. migrateData reads the old tables one after another inside a single
 * transaction on SupermarketApp.database, turns each row into KeyValue lists for
 * TableOps.insertRow, and copies the matching image with moveImage into imageFolder, which it
 * assigns first. Any exception rolls the whole import back; success commits everything at once and
 * shows a dialog.
 */
package app.migration

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import app.account.AccountManager
import belvara.BelvaRaRepository
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import com.google.gson.Gson
import cost.CostDateField as CostFieldNames
import app.data.PreInvoiceDao
import database.DatabaseOpenHelper
import database.KeyValue
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import app.inout.InOutTable
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.ProductDao
import app.media.Constants
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import payment.PayReceiveTable
import app.person.balance.PersonDao
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorInt
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString
import tools.PriceFormatter
import app.withdrawal.WithdrawalTable
import java.io.File

/**
 * Lint's Range check is turned off for the whole object because getDoubleColumn passes the result
 * of cursor.getColumnIndex, which can be -1, straight to a cursor getter.
 */
@SuppressLint("Range")
object DataMigrator {

     /**
      * Root of shared external storage, read once when the object is first used; every old-data
      * path below is built from it by plain string concatenation.
      */
     private var storageRoot = Environment.getExternalStorageDirectory().absolutePath
     /**
      * Shared folder of the older install. It ends with a slash so that the names appended below
      * join without a separator, giving for example <root>/SuperMarket/DB/.
      */
     private val appFolder = "$storageRoot/SuperMarket/"
     /**
      * Parent of the per-user folders; findDatabasePair appends the user name and "/DB/" to reach
      * one user's database.
      */
     private val userFolder = "${appFolder}user/"
     /**
      * Folder holding the shared old database; openDatabase appends "db.sqlite" to it.
      */
     private val dbFolder = "${appFolder}DB/"
     /**
      * Destination folder for copied images. It stays empty until migrateData assigns
      * SupermarketApp.imageDir, so moveImage must not run before that assignment.
      */
     private var imageFolder = ""

    /**
     * Opens the system settings page where this app's all-files access can be granted. The package
     * URI points the page at this app instead of the general list, and checkStoragePermission
     * calls this from its dialog button.
     */
    private fun openAllFilesAccessSettings(activity: Activity) {
        val uri = Uri.fromParts("package", activity.packageName, null)
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    /**
     * Final confirmation dialog; migrateData posts it to the UI thread only after the transaction
     * has committed.
     */
    private fun showTransferDoneMessage(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            context = activity,
            title = "توجه",
            message =  "انتقال اطلاعات انجام شد."
        )
    }

    /**
     * Copies one record's image from the old folder layout into imageFolder under a new prefix,
     * keeping the record id. Example: root "<root>/SuperMarket/", folder "customer", old prefix
     * "customer_", new prefix "person_" and id 12 read
     * <root>/SuperMarket//customer/customer_12.jpg and write person_12.jpg. The source file is
     * left in place, and a record without an image file is skipped silently. The copy is a file
     * operation outside the database transaction, so a later rollback does not remove it.
     */
    fun moveImage(root_address:String,folder_name:String , oldPreImageName:String, preImageName:String, idValue: Long) {
        val sourceFile = File("$root_address/$folder_name/$oldPreImageName$idValue.jpg")
        if (sourceFile.exists()) {
            val destinationFolder = File(imageFolder)
            // mkdirs creates any missing parent folders; its false result when the folder already
            // exists is ignored.
            destinationFolder.mkdirs()
            val destinationFile =
                File(destinationFolder, preImageName + idValue.toString() + ".jpg")
            AppUtils.copyFile(sourceFile, destinationFile)

        }
    }

    /**
     * Finds the old database and the folder its images live under, returning both as a pair. It
     * returns null when there is no network or no storage access, and in the second case the
     * permission dialog has already been shown. The shared folder is tried first, and its database
     * is used only if its accountUserName option equals the signed-in user. Otherwise the per-user
     * folder is tried: for user name u1 that is <root>/SuperMarket/user/u1/DB/db.sqlite, paired
     * with <root>/SuperMarket/user/u1/. A database that is opened but rejected is closed before
     * moving on, and the caller owns and closes the returned one.
     */
    fun findDatabasePair(activity:Activity):Pair<SQLiteDatabase,String>? {
        // A missing network connection ends the search before any file is opened.
        if (!AppUtils.isNetworkConnected())
            return null
        if (!checkStoragePermission(activity))
            return null
        var userName: String = AccountManager.getUserName()
        val db1 = openDatabase(dbFolder)
        // The stored account name must match exactly; a database belonging to another account is
        // treated as not found.
        if (db1!=null && userName == readAccountUserName(db1)) {
            return db1 to appFolder
        } else {
            db1?.close()
            // Second candidate: the database inside the signed-in user's own subfolder.
            val db2 = openDatabase("$userFolder$userName/DB/")
            if (db2!=null && userName == readAccountUserName(db2)) {
                return db2 to "$userFolder$userName/"
            }
            db2?.close()
            return null
        }
    }

    /**
     * Opens <address>db.sqlite through DatabaseOpenHelper, so address must end with a separator.
     * The existence check comes first so that a path without a file returns null instead of
     * reaching the helper. Version 1 is passed as the helper's version argument.
     */
    fun openDatabase(address: String): SQLiteDatabase? {
        val path = address + "db.sqlite"
        val file = File(path)
        if (file.exists().not())
            return null
        val helper = DatabaseOpenHelper(
            SupermarketApp.context,
            "db.sqlite",
            address,
            1
        )
        // Only read access is requested; the old database is a source and is never written by this
        // object.
        return helper.readableDatabase

    }

    /**
     * Reads a numeric column by name as a double. A name missing from the result gives index -1,
     * which the cursor rejects with an exception, and inside migrateData that exception rolls the
     * import back.
     */
    fun getDoubleColumn(cursor: Cursor, key: String) = cursor.getDouble(cursor.getColumnIndex(key))

    /**
     * Returns the option_value of the first option row whose key is accountUserName, or an empty
     * string when no such row exists. findDatabasePair compares this value with the signed-in
     * user.
     */
    fun readAccountUserName(db: SQLiteDatabase): String {
        var userName = ""
        val cursor = db.rawQuery("select * from option where option_key = 'accountUserName'", null)
        if (cursor.moveToFirst()) {
            userName = AppUtils.getCursorValue(cursor, "option_value")
        }
        // The cursor is closed before returning on both paths, found and not found.
        cursor.close()
        return userName
    }
    /**
     * On Android 11 (API 30) and later, reading files under the shared storage root needs
     * all-files access. Without it the method shows a dialog whose button opens the settings page
     * and returns false, so the caller stops and the user has to start the import again after
     * granting. On earlier versions it returns true without checking anything here.
     */
    fun checkStoragePermission(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11+
                if (!Environment.isExternalStorageManager()) {
                    AppDialogs.showTwoButtonDialogWithDefaults(
                        context = activity,
                        title = "نیاز به دسترسی",
                        message = "اپلیکیشن برای خواندن دیتابیس نیاز به دسترسی حافظه دارد. لطفا در منوی بعد این دسترسی را تایید نمایید.",
                        buttonOne = "باشه",
                        firstAction = {
                            openAllFilesAccessSettings(activity)
                        }
                    )
                    // Returning false right after showing the dialog means the import is not
                    // retried automatically once access is granted.
                    return false
                }
            }
            return true
    }

    /**
     * Imports every supported old table in a fixed order inside one transaction. The order
     * matters: customers run first because they fill connectedSellerList, which the seller,
     * seller_buy, seller_pay, withdrawal, back_from_sale and cheque steps read. Each step checks
     * the target table by id and skips rows that are already there, so the main row of each old
     * record keeps its old id and is not inserted twice. Errors roll everything back and are
     * rethrown to the caller.
     */
    fun migrateData(activity:Activity) {
        // Assigned before any moveImage call; every image copied below is written to this folder.
        imageFolder = SupermarketApp.imageDir
        val dbAddressPair = findDatabasePair(activity)
        // Null covers no network, no storage access, and no old database that matches the
        // signed-in user; a toast with code 1 reports all of them alike.
        if (dbAddressPair == null) {
            AppUtils.showToast(activity, "اطلاعاتی یافت نشد. کد ۱")
            return
        }
        val oldDb = dbAddressPair.first
        if (oldDb==null) {
            AppUtils.showToast(activity, "اطلاعاتی یافت نشد. کد ۲")
            return
        }
        // Folder under which old images are looked up: the shared app folder or the user folder,
        // both ending with a slash.
        val oldDataAddress = dbAddressPair.second
        // Sellers linked to a customer; they are imported with the customer instead of separately
        val connectedSellerList = ArrayList<Long>()

        connectedSellerList.clear()
        // Starts the transaction that every insert below joins. The catch at the end rolls it back
        // on any failure, and it is committed only after the last table.
        SupermarketApp.database.beginTransaction()
        try {

        // Customers marked as removed are skipped. Each imported customer keeps its old id as
        // person_id.
        var c = oldDb.rawQuery("SELECT * FROM customer WHERE remove = 0", null)
        while (c.moveToNext())
        {
            // The linked seller id is recorded before the existence check, so connectedSellerList
            // is complete even when the customers themselves were imported by an earlier run.
            if (c.getCursorLong("connect_to_seller")>0){
                connectedSellerList.add(c.getCursorLong("connect_to_seller"))
            }
            if (TableOps.exists(
                    "person",
                    arrayListOf(KeyValue("person_id", "${c.getCursorLong("customer_id")}"))
                )
                    .not()
            ) {
                // Old customer fields map one to one onto person columns; code_post becomes
                // postal_code and the in5ert_date column supplies the insert time.
                val personValues = arrayListOf(
                        KeyValue("person_id", c.getCursorString("customer_id")),
                        KeyValue("name", c.getCursorString("name")),
                        KeyValue("phone", c.getCursorString("phone")),
                        KeyValue("address", c.getCursorString("address")),
                        KeyValue("postal_code", c.getCursorString("code_post")),
                        KeyValue(PersonDao.infoColumn, c.getCursorString("info")),
                        KeyValue(
                            PersonDao.insertByUserColumn,
                            c.getCursorString("insert_by_user")
                        ),
                        KeyValue(
                            PersonDao.updateByUserColumn,
                            c.getCursorString("modify_by_user")
                        ),
                        KeyValue(
                            PersonDao.insertTimeColumn,
                            c.getCursorString("in5ert_date")
                        ),
                        KeyValue(
                            PersonDao.updateTimeColumn,
                            c.getCursorString("last_edit_date")
                        )
                )
                // A customer linked to a seller is written with groups 1 and 2 as "1#2#", any
                // other customer with "1#" only; sellers imported below get "2#".
                if (c.getCursorLong("connect_to_seller")>0){
                    personValues.add(KeyValue("person_group", "1#2#"))
                }else{
                    personValues.add(KeyValue("person_group", "1#"))
                }
                TableOps.insertRow("person", personValues, true)
                // Customer images move from customer/customer_<id>.jpg to person_<id>.jpg.
                moveImage(
                    oldDataAddress,
                    "customer",
                    "customer_",
                    "person_",
                    c.getCursorLong("customer_id")
                )
            }
        }
        c.close()

        // Sellers go into the same person table as customers and keep their old ids, so a seller
        // whose id equals an existing person_id is skipped by the existence check.
        c = oldDb.rawQuery("SELECT * FROM seller WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("person", arrayListOf(KeyValue("person_id", "${c.getCursorLong("seller_id")}"))).not()) {
                Log.i("vqwevwevwe","Seller")
                // Sellers linked to a customer are not inserted at all; later rows that reference
                // them are redirected through SellerMapper.getSellerId.
                if (!connectedSellerList.contains(c.getCursorLong("seller_id"))) {
                    TableOps.insertRow(
                        "person", arrayListOf(
                            KeyValue("person_id", c.getCursorString("seller_id")),
                            KeyValue("name", c.getCursorString("name")),
                            KeyValue("phone", c.getCursorString("phone")),
                            KeyValue("address", c.getCursorString("address")),
                            KeyValue(PersonDao.infoColumn, c.getCursorString("info")),
                            KeyValue(
                                PersonDao.insertByUserColumn,
                                c.getCursorString("insert_by_user")
                            ),
                            KeyValue(
                                PersonDao.updateByUserColumn,
                                c.getCursorString("modify_by_user")
                            ),
                            KeyValue(
                                PersonDao.insertTimeColumn,
                                c.getCursorString("in5ert_date")
                            ),
                            KeyValue(
                                PersonDao.updateTimeColumn,
                                c.getCursorString("last_edit_date")
                            ),
                            KeyValue("person_group", "2#")
                        ), true
                    )
                    // Seller images are read from the old seller folder and stored under the same
                    // person_ prefix as customer images.
                    moveImage(
                        oldDataAddress,
                        "seller",
                        "seller_",
                        "person_",
                        c.getCursorLong("seller_id")
                    )
                }
            }
        }
        c.close()


        // Categories are read without a remove filter, so removed ones are imported as well.
        c = oldDb.rawQuery("SELECT * FROM category", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("product_category", arrayListOf(KeyValue("product_category_id", "${c.getCursorLong("category_id")}"))).not()) {
                var type = c.getCursorString("type")
                // Category type "0" is stored as "3"; every other value is copied unchanged.
                if (type=="0")
                    type = "3"
                TableOps.insertRow(
                    "product_category", arrayListOf(
                        KeyValue("product_category_id", c.getCursorString("category_id")),
                        KeyValue("name", c.getCursorString("name")),
                        KeyValue("type", type),
                        KeyValue("parent", c.getCursorString("parent")),
                    ), true
                )
            }
        }
        c.close()

        // Only products not marked as removed are imported. Prices are read as doubles and stored
        // as their string form, so 1500 becomes "1500.0".
        c = oldDb.rawQuery("SELECT * FROM product WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("product", arrayListOf(KeyValue("product_id","${c.getCursorLong("product_id")}"))).not()) {
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("product_id",c.getCursorString("product_id")))
                insertList.add(KeyValue("name",c.getCursorString("name")))
                insertList.add(KeyValue("buy_price","" + getDoubleColumn(c, "buy_price")))
                insertList.add(KeyValue("sell_price","" + getDoubleColumn(c, "sell_price")))
                insertList.add(KeyValue("bar_code",c.getCursorString("bar_code")))
                insertList.add(KeyValue("product_code",c.getCursorString("product_code")))
                insertList.add(KeyValue(ProductDao.infoColumn,c.getCursorString("info")))
                insertList.add(KeyValue("unit",c.getCursorString("unit")))
                // inventory_alert and expiry_date_alert_count are stored as min_inventory and
                // min_expire.
                insertList.add(KeyValue("min_inventory",c.getCursorString("inventory_alert")))
                insertList.add(KeyValue("min_expire",c.getCursorString("expiry_date_alert_count")))
                insertList.add(KeyValue(ProductDao.insertByUserColumn,c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(ProductDao.updateByUserColumn,c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(ProductDao.insertTimeColumn,c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(ProductDao.updateTimeColumn,c.getCursorString("last_edit_date")))
                // Old groups are stored as "<kind><name>" joined by "&&": 1 = main group, 2 = sub group, 0 = tag
                val groupList = c.getCursorString("gruop").split("&&")
                val tagsList = ArrayList<Long>()
                // Example: "1Dairy&&2Milk&&0Cold&&0Offer" sets main_group and sub_group from the
                // first two entries and collects two tag ids from the last two. Entries starting
                // with any other character add nothing, and an empty gruop value splits into one
                // empty string that also adds nothing. Each id comes from
                // CategoryMapper.getOrCreateGroupId, called with the prefix digit removed.
                groupList.forEach { it:String ->
                    if (it.startsWith("1")){
                        insertList.add(KeyValue("main_group",
                            CategoryMapper.getOrCreateGroupId(oldDb,it.removePrefix("1")).toString()))
                    } else if (it.startsWith("2")){
                        insertList.add(KeyValue("sub_group",
                            CategoryMapper.getOrCreateGroupId(oldDb,it.removePrefix("2")).toString()))
                    } else if (it.startsWith("0")){
                        tagsList.add(CategoryMapper.getOrCreateGroupId(oldDb,it.removePrefix("0")))
                    }
                }
                // Tag ids are joined with a trailing "#", so ids 7 and 9 give "7#9#"; a product
                // without tags gets no tags value at all.
                if (tagsList.size>0){
                    var value = ""
                    tagsList.forEach {
                        value += "$it#"
                    }
                    insertList.add(KeyValue("tags", value))
                }
                TableOps.insertRow("product", insertList,true)
                // Product images live in the old inventory folder under the product_ prefix and
                // keep that prefix.
                moveImage(oldDataAddress,"inventory","product_","product_",c.getCursorLong("product_id"))
            }
        }
        c.close()

        // Customer purchases become buy_sell rows with the customer as buyer and -1 as seller.
        // Each item of the stored list becomes an in_out output row tied to the same buy_sell_id.
        c = oldDb.rawQuery("SELECT * FROM customer_buy WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("buy_sell", arrayListOf(KeyValue("buy_sell_id","${c.getCursorLong("customer_buy_id")}"))).not()) {
                val customerId = c.getCursorString("customer_id")
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("buy_sell_id", c.getCursorString("customer_buy_id")))
                insertList.add(KeyValue("buyer_id", customerId))
                insertList.add(KeyValue("seller_id", "-1"))
                insertList.add(KeyValue("send_status", "0"))
                insertList.add(KeyValue("invoice_number", ""))
                // Date and time are joined as "<date> - <time>:00", so a stored time of 14:30 ends
                // as 14:30:00; the in_out rows of this purchase use the same text.
                insertList.add(KeyValue(BuySellRepository.dateTimeColumn, c.getCursorString("customer_buy_date") + " - " + c.getCursorString("customer_buy_time")+":00"))
                insertList.add(KeyValue("amount", "" + getDoubleColumn(c, "buy")))
                insertList.add(KeyValue(BuySellRepository.insertByUserColumn, c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(BuySellRepository.updateByUserColumn, c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(BuySellRepository.insertTimeColumn, c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(BuySellRepository.updateTimeColumn, c.getCursorString("last_edit_date")))

                val productList = c.getCursorString("customer_shoping_list")
                // A list of five characters or fewer, such as "" or "[]", counts as having no
                // items and goes to the single-row branch below.
                if (productList.length > 5) {
                    // Each entry is expected to be an array read by position: product id, name,
                    // count and unit price.
                    val arrayList = AppUtils.parseJsonArray(productList)
                    val arrayLength = arrayList.length()
                    var sum = 0.0
                    for (i in 0 until arrayLength) {
                        // An entry that is not an array throws JSONException, which the empty
                        // catch below swallows. That entry then adds no row and nothing to sum,
                        // and the reconciliation after the loop absorbs the gap.
                        try {
                            val jsonObj = arrayList.getJSONArray(i)
                            if (jsonObj != null) {
                                val id = AppUtils.getArrayLong(jsonObj, 0)
                                val name = AppUtils.getArrayString(jsonObj, 1)
                                val count = AppUtils.getArrayDouble(jsonObj, 2)
                                val price = AppUtils.getArrayDouble(jsonObj, 3)
                                // sumPrecise builds the list total step by step; items 2 x 50 and
                                // 1 x 30 give 130.
                                sum = AppUtils.sumPrecise(sum,price * count)
                                // Each item becomes an output row whose fee and price both hold
                                // the list unit price and whose output holds the count; store 1 is
                                // used for every row.
                                TableOps.insertRow(
                                    "in_out", arrayListOf(
                                        KeyValue("person_id", customerId),
                                        KeyValue("product_id", "$id"),
                                        KeyValue("buy_sell_id", c.getCursorString("customer_buy_id")),
                                        KeyValue("name", name),
                                        KeyValue("fee","$price"),
                                        KeyValue("price", "$price"),
                                        KeyValue("output", "$count"),
                                        KeyValue("store_id", "1"),
                                        KeyValue(InOutTable.dateTimeColumn, c.getCursorString("customer_buy_date") + " - " + c.getCursorString("customer_buy_time")+":00"),
                                        KeyValue(InOutTable.insertByUserColumn, c.getCursorString("insert_by_user")),
                                        KeyValue(InOutTable.updateByUserColumn, c.getCursorString("modify_by_user")),
                                        KeyValue(InOutTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                                        KeyValue(InOutTable.updateTimeColumn, c.getCursorString("last_edit_date")),
                                    ), true
                                )
                            }
                        } catch (e: JSONException) {

                        }
                    }
                    // The list total is compared with the amount stored on the purchase, and the
                    // three branches below reconcile the two.
                    val price = getDoubleColumn(c, "buy")
                    // The list total is below the stored amount. An extra row with product id 0,
                    // quantity 1 and the difference as price carries the gap, so a total of 80
                    // against an amount of 100 gives a row of 20. The old discount is copied
                    // unchanged.
                    if (sum < price) {
                        val countSum = AppUtils.sumPrecise(price,-sum)
                        TableOps.insertRow(
                            "in_out", arrayListOf(
                                KeyValue("person_id", customerId),
                                KeyValue("product_id", "0"),
                                KeyValue("buy_sell_id", c.getCursorString("customer_buy_id")),
                                KeyValue("name", "خرید مشتری"),
                                KeyValue(InOutTable.infoColumn, "این سند برای اختلاف قیمت لیست و قیمت وارد شده در سند ثبت شده است. برای کسب اطلاعات بیشتر از این صفحه اسکرین شات گرفته و برای پشتیبان ارسال کنید. توضیحات تکمیلی ارایه خواهد شد."),
                                KeyValue("fee","$countSum"),
                                KeyValue("price", "$countSum"),
                                KeyValue("output", "1"),
                                KeyValue("store_id", "1"),
                                KeyValue(InOutTable.dateTimeColumn, c.getCursorString("customer_buy_date") + " - " + c.getCursorString("customer_buy_time")+":00"),
                                KeyValue(InOutTable.insertByUserColumn, c.getCursorString("insert_by_user")),
                                KeyValue(InOutTable.updateByUserColumn, c.getCursorString("modify_by_user")),
                                KeyValue(InOutTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                                KeyValue(InOutTable.updateTimeColumn, c.getCursorString("last_edit_date")),
                            ), true
                        )
                        insertList.add(KeyValue("off", "" + getDoubleColumn(c, "offs")))
                        insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info")))
                    }
                    else if (sum > price) {
                        val offs = "" + AppUtils.sumPrecise(getDoubleColumn(c, "offs"), AppUtils.sumPrecise(-price, sum))
                        insertList.add(KeyValue("off", offs))
                        insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info") + " - تخفیف کلی فروش با توجه به اختلاف قیمت، افزایش داشت."))
                    }
                    else {
                        // Totals are equal, so the discount and info are copied as they are.
                        insertList.add(KeyValue("off", "" + getDoubleColumn(c, "offs")))
                        insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info")))
                    }
                } else {
                    // Without an item list the whole purchase becomes one row with product id 0.
                    // Its fee is the amount and its price is the amount minus the discount, so buy
                    // 100 and offs 10 give fee 100 and price 90.
                    TableOps.insertRow(
                        "in_out", arrayListOf(
                            KeyValue("person_id", customerId),
                            KeyValue("product_id", "0"),
                            KeyValue("buy_sell_id", c.getCursorString("customer_buy_id")),
                            KeyValue("name", "خرید مشتری"),
                            KeyValue(InOutTable.infoColumn, "انتفال از نسخه قدیمی"),
                            KeyValue("fee","${getDoubleColumn(c, "buy")}"),
                            KeyValue("price", "${AppUtils.sumPrecise(getDoubleColumn(c, "buy"), -getDoubleColumn(c, "offs"))}"),
                            KeyValue("output", "1"),
                            KeyValue("store_id", "1"),
                            KeyValue(InOutTable.dateTimeColumn, c.getCursorString("customer_buy_date") + " - " + c.getCursorString("customer_buy_time")+":00"),
                            KeyValue(InOutTable.insertByUserColumn, c.getCursorString("insert_by_user")),
                            KeyValue(InOutTable.updateByUserColumn, c.getCursorString("modify_by_user")),
                            KeyValue(InOutTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                            KeyValue(InOutTable.updateTimeColumn, c.getCursorString("last_edit_date")),
                        ), true
                    )
                    // In this branch no off value is added to the buy_sell row; the discount only
                    // shows in the price of the single in_out row.
                    insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info")))
                }
                // The buy_sell row is written after its in_out rows, once off and info are
                // settled.
                TableOps.insertRow("buy_sell", insertList,true)
                // Purchase images are read from the customer folder and stored under the buy_sell_
                // prefix with the same id.
                moveImage(oldDataAddress, "customer", "customer_buy_", "buy_sell_", c.getCursorLong("customer_buy_id"))
            }
        }
        c.close()

        // Customer payments become pay_recive rows with the customer as payer, -1 as receiver and
        // no discount.
        c = oldDb.rawQuery("SELECT * FROM customer_pay WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists(
                    "pay_recive",
                    arrayListOf(KeyValue("pay_recive_id", "${c.getCursorLong("customer_pay_id")}"))
                )
                    .not()
            ) {

                // The fund account is taken from the first non-removed deposit that points at this
                // payment; with no such deposit, fund_acc_id is 0.
                var cD = oldDb.rawQuery("SELECT * FROM deposit WHERE remove = 0 and customer_pay_id = ? limit 1", arrayOf(c.getCursorString("customer_pay_id")))
                var fundAccId = 0L
                if (cD.moveToFirst()) {
                    fundAccId = cD.getCursorLong("fund_acc_id")
                }
                cD.close()

                // buy_sell_id keeps the old customer_buy_id, which matches the buy_sell ids
                // written in the customer purchase step.
                TableOps.insertRow(
                    "pay_recive", arrayListOf(
                        KeyValue(
                            "pay_recive_id",
                            c.getCursorString("customer_pay_id")
                        ),
                        KeyValue(
                            "buy_sell_id",
                            c.getCursorString("customer_buy_id")
                        ),
                        KeyValue("payer_id", c.getCursorString("customer_id")),
                        KeyValue("receiver_id", "-1"),
                        KeyValue("off", "0"),
                        KeyValue("fund_acc_id", "$fundAccId"),
                        KeyValue(
                            PayReceiveTable.dateTimeColumn,
                            c.getCursorString("customer_pay_date") + " - " + c.getCursorString("customer_pay_time")+":00"
                        ),
                        KeyValue("amount", "" + getDoubleColumn(c, "pay")),
                        KeyValue(PayReceiveTable.infoColumn, c.getCursorString("info")),
                        KeyValue("method", c.getCursorString("method")),
                        KeyValue(
                            PayReceiveTable.insertByUserColumn,
                            c.getCursorString("insert_by_user")
                        ),
                        KeyValue(
                            PayReceiveTable.updateByUserColumn,
                            c.getCursorString("modify_by_user")
                        ),
                        KeyValue(PayReceiveTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                        KeyValue(
                            PayReceiveTable.updateTimeColumn,
                            c.getCursorString("last_edit_date")
                        ),
                    ), true
                )
                moveImage(
                    oldDataAddress,
                    "customer",
                    "customer_pay_",
                    "pay_recive_",
                    c.getCursorLong("customer_pay_id")
                )
            }
        }
        c.close()

        // Seller purchases mirror the customer purchase step with the sides swapped: buyer -1,
        // seller the possibly redirected seller id, and list items stored as input rows.
        c = oldDb.rawQuery("SELECT * FROM seller_buy WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("buy_sell", arrayListOf(KeyValue("buy_sell_id","${c.getCursorLong("seller_buy_id")}"))).not()) {
                var sellerId = c.getCursorLong("seller_id")
                // A seller merged into a customer is replaced by the id that
                // SellerMapper.getSellerId returns, because that seller was never inserted into
                // person.
                if (connectedSellerList.contains(sellerId)){
                    sellerId = SellerMapper.getSellerId(oldDb,sellerId)
                }
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("buy_sell_id", c.getCursorString("seller_buy_id")))
                insertList.add(KeyValue("buyer_id", "-1"))
                insertList.add(KeyValue("seller_id", "$sellerId"))
                insertList.add(KeyValue("send_status", "0"))
                insertList.add(KeyValue("invoice_number", ""))
                insertList.add(KeyValue(InOutTable.dateTimeColumn, c.getCursorString("seller_buy_date") + " - " + c.getCursorString("seller_buy_time")+":00"))
                insertList.add(KeyValue("amount", "" + getDoubleColumn(c, "buy")))
                insertList.add(KeyValue(BuySellRepository.insertByUserColumn, c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(BuySellRepository.updateByUserColumn, c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(BuySellRepository.insertTimeColumn, c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(BuySellRepository.updateTimeColumn, c.getCursorString("last_edit_date")))

                val productList = c.getCursorString("seller_shoping_list")
                // Same length threshold, list format and reconciliation as the customer purchase
                // step. A shortfall gets an extra input row for the difference, an excess raises
                // off, and equal totals copy the discount.
                if (productList.length > 5) {
                    val arrayList = AppUtils.parseJsonArray(productList)
                    val arrayLength = arrayList.length()
                    var sum = 0.0
                    for (i in 0 until arrayLength) {
                        try {
                            val jsonObj = arrayList.getJSONArray(i)
                            if (jsonObj != null) {
                                val id = AppUtils.getArrayLong(jsonObj, 0)
                                val name = AppUtils.getArrayString(jsonObj, 1)
                                val count = AppUtils.getArrayDouble(jsonObj, 2)
                                val price = AppUtils.getArrayDouble(jsonObj, 3)
                                // The total is built the same way as for customer purchases, unit
                                // price times count added with sumPrecise.
                                sum = AppUtils.sumPrecise(sum,price * count)
                                TableOps.insertRow(
                                    "in_out", arrayListOf(
                                        KeyValue("person_id", "$sellerId"),
                                        KeyValue("product_id", "$id"),
                                        KeyValue("buy_sell_id", c.getCursorString("seller_buy_id")),
                                        KeyValue("name", name),
                                        KeyValue("fee","$price"),
                                        KeyValue("price", "$price"),
                                        KeyValue("input", "$count"),
                                        KeyValue("store_id", "1"),
                                        KeyValue(InOutTable.dateTimeColumn, c.getCursorString("seller_buy_date") + " - " + c.getCursorString("seller_buy_time")+":00"),
                                        KeyValue(InOutTable.insertByUserColumn, c.getCursorString("insert_by_user")),
                                        KeyValue(InOutTable.updateByUserColumn, c.getCursorString("modify_by_user")),
                                        KeyValue(InOutTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                                        KeyValue(InOutTable.updateTimeColumn, c.getCursorString("last_edit_date")),
                                    ), true
                                )
                            }
                        } catch (e: JSONException) {

                        }
                    }
                    val price = getDoubleColumn(c, "buy")
                    if (sum < price) {
                        // The difference row uses input 1 so the gap is booked once on the
                        // purchase side; a total of 80 against 100 gives 20.
                        val countSum = AppUtils.sumPrecise(price,-sum)
                        TableOps.insertRow(
                            "in_out", arrayListOf(
                                KeyValue("person_id", "$sellerId"),
                                KeyValue("product_id", "0"),
                                KeyValue("buy_sell_id", c.getCursorString("seller_buy_id")),
                                KeyValue("name", "خرید از فروشنده"),
                                KeyValue(InOutTable.infoColumn, "این سند برای اختلاف قیمت لیست و قیمت وارد شده در سند ثبت شده است. برای کسب اطلاعات بیشتر از این صفحه اسکرین شات گرفته و برای پشتیبان ارسال کنید. توضیحات تکمیلی ارایه خواهد شد."),
                                KeyValue("fee","$countSum"),
                                KeyValue("price", "$countSum"),
                                KeyValue("input", "1"),
                                KeyValue("store_id", "1"),
                                KeyValue(InOutTable.dateTimeColumn, c.getCursorString("seller_buy_date") + " - " + c.getCursorString("seller_buy_time")+":00"),
                                KeyValue(InOutTable.insertByUserColumn, c.getCursorString("insert_by_user")),
                                KeyValue(InOutTable.updateByUserColumn, c.getCursorString("modify_by_user")),
                                KeyValue(InOutTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                                KeyValue(InOutTable.updateTimeColumn, c.getCursorString("last_edit_date")),
                            ), true
                        )
                        insertList.add(KeyValue("off", "" + getDoubleColumn(c, "offs")))
                        insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info")))
                    }
                    else if (sum > price) {
                        // With a list total of 130, an amount of 100 and offs of 0, off becomes
                        // 30.
                        val offs = "" + AppUtils.sumPrecise(getDoubleColumn(c, "offs"), AppUtils.sumPrecise(-price, sum))
                        insertList.add(KeyValue("off", offs))
                        insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info") + " - تخفیف کلی فروش با توجه به اختلاف قیمت، افزایش داشت."))
                    }
                    else {
                        insertList.add(KeyValue("off", "" + getDoubleColumn(c, "offs")))
                        insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info")))
                    }
                } else {
                    // Without a list, one input row holds fee equal to the amount and price equal
                    // to the amount minus the discount.
                    val price = getDoubleColumn(c, "buy")
                    TableOps.insertRow(
                        "in_out", arrayListOf(
                            KeyValue("person_id", "$sellerId"),
                            KeyValue("product_id", "0"),
                            KeyValue("buy_sell_id", c.getCursorString("seller_buy_id")),
                            KeyValue("name", "خرید از فروشنده"),
                            KeyValue("store_id", "1"),
                            KeyValue("fee","$price"),
                            KeyValue("price", "${AppUtils.sumPrecise(getDoubleColumn(c, "buy"), -getDoubleColumn(c, "offs"))}"),
                            KeyValue("input", "1"),
                            KeyValue("store_id", "1"),
                            KeyValue(InOutTable.dateTimeColumn, c.getCursorString("seller_buy_date") + " - " + c.getCursorString("seller_buy_time")+":00"),
                            KeyValue(InOutTable.insertByUserColumn, c.getCursorString("insert_by_user")),
                            KeyValue(InOutTable.updateByUserColumn, c.getCursorString("modify_by_user")),
                            KeyValue(InOutTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                            KeyValue(InOutTable.updateTimeColumn, c.getCursorString("last_edit_date")),
                        ), true
                    )
                    insertList.add(KeyValue(BuySellRepository.infoColumn, c.getCursorString("info")))
                }
                TableOps.insertRow("buy_sell", insertList,true)
                // Seller purchase images are read from the seller folder and stored under the
                // buy_sell_ prefix.
                moveImage(oldDataAddress, "seller", "seller_buy_", "buy_sell_", c.getCursorLong("seller_buy_id"))
            }
        }
        c.close()

        // Seller payments become pay_recive rows paid by -1 to the seller; the seller id is
        // redirected the same way as in the seller purchase step.
        c = oldDb.rawQuery("SELECT * FROM seller_pay WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("pay_recive", arrayListOf(KeyValue("pay_recive_id","${c.getCursorLong("seller_pay_id")}"))).not()) {
                var sellerId = c.getCursorLong("seller_id")
                if (connectedSellerList.contains(sellerId)){
                    sellerId = SellerMapper.getSellerId(oldDb,sellerId)
                }
                val sellerPayId = c.getCursorString("seller_pay_id")
                // The fund account comes from the first non-removed withdrawal tied to this
                // payment; with none found it is 0.
                var cD = oldDb.rawQuery("SELECT * FROM withdrawal WHERE remove = 0 and seller_pay_id = ? limit 1", arrayOf(sellerPayId))
                var fundAccId = 0L
                if (cD.moveToFirst()) {
                    fundAccId = cD.getCursorLong("fund_acc_id")
                }
                cD.close()
                TableOps.insertRow(
                    "pay_recive", arrayListOf(
                        KeyValue(
                            "pay_recive_id",
                            c.getCursorString("seller_pay_id")
                        ),
                        KeyValue(
                            "buy_sell_id",
                            c.getCursorString("seller_buy_id")
                        ),
                        KeyValue("payer_id", "-1"),
                        KeyValue("receiver_id", sellerId.toString()),
                        KeyValue("off", "0"),
                        KeyValue("fund_acc_id", "$fundAccId"),
                        KeyValue("method", c.getCursorString("method")),
                        KeyValue(
                            PayReceiveTable.dateTimeColumn,
                            c.getCursorString("seller_pay_date") + " - " + c.getCursorString("seller_pay_time")+":00"
                        ),
                        KeyValue("amount", "" + getDoubleColumn(c, "pay")),
                        KeyValue(PayReceiveTable.infoColumn, c.getCursorString("info")),
                        KeyValue(
                            PayReceiveTable.insertByUserColumn,
                            c.getCursorString("insert_by_user")
                        ),
                        KeyValue(
                            PayReceiveTable.updateByUserColumn,
                            c.getCursorString("modify_by_user")
                        ),
                        KeyValue(PayReceiveTable.insertTimeColumn, c.getCursorString("in5ert_date")),
                        KeyValue(
                            PayReceiveTable.updateTimeColumn,
                            c.getCursorString("last_edit_date")
                        ),
                    ), true
                )
                moveImage(
                    oldDataAddress,
                    "seller",
                    "seller_pay_",
                    "pay_recive_",
                    c.getCursorLong("seller_pay_id")
                )
            }
        }
        c.close()


        // Manual stock entries. Entries tied to a seller purchase (seller_buy_id above 0) are left
        // out, because purchase stock comes from the in_out rows written in the seller_buy step.
        // The old input_id is kept as in_out_id and buy_sell_id is left empty.
        c = oldDb.rawQuery("SELECT * FROM input WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("in_out", arrayListOf(KeyValue("in_out_id","${c.getCursorLong("input_id")}"))).not()
                &&  (c.getCursorLong("seller_buy_id")<=0)) {
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("in_out_id",c.getCursorString("input_id")))
                insertList.add(KeyValue("product_id",c.getCursorString("product_id")))
                insertList.add(KeyValue("buy_sell_id",""))
                insertList.add(KeyValue("input","${getDoubleColumn(c, "input")}"))
                insertList.add(KeyValue("off","0"))
                insertList.add(KeyValue("is_sub","0"))
                insertList.add(KeyValue("store_id","1"))
                insertList.add(KeyValue(InOutTable.dateTimeColumn, c.getCursorString("input_date") + " - " + c.getCursorString("input_time")+":00"))
                // The buy price is used for both price and fee.
                insertList.add(KeyValue("price", "${getDoubleColumn(c, "buy_price")}"))
                insertList.add(KeyValue("fee", "${getDoubleColumn(c, "buy_price")}"))
                insertList.add(KeyValue(InOutTable.infoColumn,c.getCursorString("info")))
                insertList.add(KeyValue(InOutTable.insertByUserColumn,c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(InOutTable.updateByUserColumn,c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(InOutTable.insertTimeColumn,c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(InOutTable.updateTimeColumn,c.getCursorString("last_edit_date")))
                TableOps.insertRow("in_out", insertList,true)
                moveImage(oldDataAddress,"inventory","input_","in_out_",c.getCursorLong("input_id"))
            }
        }
        c.close()

        // Manual stock removals are handled the same way. They are left out when tied to a
        // customer purchase, output_id becomes in_out_id, and sell_price fills both price and fee.
        c = oldDb.rawQuery("SELECT * FROM output WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("in_out", arrayListOf(KeyValue("in_out_id","${c.getCursorLong("output_id")}"))).not() && (c.getCursorLong("customer_buy_id")<=0)) {
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("in_out_id",c.getCursorString("output_id")))
                insertList.add(KeyValue("product_id",c.getCursorString("product_id")))
                insertList.add(KeyValue("buy_sell_id",""))
                insertList.add(KeyValue("output","${getDoubleColumn(c, "output_count")}"))
                insertList.add(KeyValue("off","0"))
                insertList.add(KeyValue("is_sub","0"))
                insertList.add(KeyValue("store_id","1"))
                insertList.add(KeyValue(InOutTable.dateTimeColumn, c.getCursorString("output_date") + " - " + c.getCursorString("output_time")+":00"))
                insertList.add(KeyValue("price", "${getDoubleColumn(c, "sell_price")}"))
                insertList.add(KeyValue("fee", "${getDoubleColumn(c, "sell_price")}"))
                insertList.add(KeyValue(InOutTable.infoColumn,c.getCursorString("info")))
                insertList.add(KeyValue(InOutTable.insertByUserColumn,c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(InOutTable.updateByUserColumn,c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(InOutTable.insertTimeColumn,c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(InOutTable.updateTimeColumn,c.getCursorString("last_edit_date")))
                TableOps.insertRow("in_out", insertList,true)
                moveImage(oldDataAddress,"inventory","output_","in_out_",c.getCursorLong("output_id"))
            }
        }
        c.close()

        // Fund accounts are copied field by field with their old ids, so the fund_acc_id values
        // stored earlier by the payment steps refer to them.
        c = oldDb.rawQuery("SELECT * FROM fund_acc WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("fund_acc", arrayListOf(KeyValue("fund_acc_id","${c.getCursorLong("fund_acc_id")}"))).not()) {
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("fund_acc_id",c.getCursorString("fund_acc_id")))
                insertList.add(KeyValue("name",c.getCursorString("name")))
                insertList.add(KeyValue("type",c.getCursorString("type")))
                insertList.add(KeyValue("owner_name",c.getCursorString("owner_name")))
                insertList.add(KeyValue("account_number",c.getCursorString("account_number")))
                insertList.add(KeyValue("card_number",c.getCursorString("card_number")))
                insertList.add(KeyValue("shaba_number",c.getCursorString("shaba_number")))
                insertList.add(KeyValue("bank_branch",c.getCursorString("bank_branch")))
                insertList.add(KeyValue(FundAccFieldNames.infoColumn,c.getCursorString("info")))
                insertList.add(KeyValue(FundAccFieldNames.insertByUserColumn,c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(FundAccFieldNames.updateByUserColumn,c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(FundAccFieldNames.insertTimeColumn,c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(FundAccFieldNames.updateTimeColumn,c.getCursorString("last_edit_date")))
                TableOps.insertRow("fund_acc", insertList,true)
                moveImage(oldDataAddress,"fund","fund_acc_","fund_acc_",c.getCursorLong("fund_acc_id"))
            }
        }
        c.close()

        // Deposits keep their links: customer_pay_id becomes pay_recive_id and customer_id becomes
        // person_id. date_time gets ":00" appended for the seconds.
        c = oldDb.rawQuery("SELECT * FROM deposit WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("deposit", arrayListOf(KeyValue("deposit_id","${c.getCursorLong("deposit_id")}"))).not()) {
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("deposit_id",c.getCursorString("deposit_id")))
                insertList.add(KeyValue("fund_acc_id",c.getCursorString("fund_acc_id")))
                insertList.add(KeyValue("pay_recive_id",c.getCursorString("customer_pay_id")))
                insertList.add(KeyValue("cheque_id",c.getCursorString("cheque_id")))
                insertList.add(KeyValue("withdrawal_id",c.getCursorString("withdrawal_id")))
                insertList.add(KeyValue("person_id",c.getCursorString("customer_id")))
                insertList.add(KeyValue("price","${getDoubleColumn(c, "price")}"))
                insertList.add(KeyValue(DepositRepository.dateTimeColumn,c.getCursorString("date_time")+":00"))
                insertList.add(KeyValue(DepositRepository.infoColumn,c.getCursorString("info")))
                insertList.add(KeyValue(DepositRepository.insertByUserColumn,c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(DepositRepository.updateByUserColumn,c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(DepositRepository.insertTimeColumn,c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(DepositRepository.updateTimeColumn,c.getCursorString("last_edit_date")))
                TableOps.insertRow("deposit", insertList,true)
                moveImage(oldDataAddress,"fund","deposit_","deposit_",c.getCursorLong("deposit_id"))
            }
        }
        c.close()

        // Withdrawals keep their links to payment, cheque, cost and deposit; the seller is
        // redirected as in the other seller steps.
        c = oldDb.rawQuery("SELECT * FROM withdrawal WHERE remove = 0", null)
        while (c.moveToNext()) {
            if (TableOps.exists("withdrawal", arrayListOf(KeyValue("withdrawal_id", "${c.getCursorLong("withdrawal_id")}"))).not()) {
                var sellerId = c.getCursorLong("seller_id")
                if (connectedSellerList.contains(sellerId)){
                    sellerId = SellerMapper.getSellerId(oldDb,sellerId)
                }
                val insertList: ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("withdrawal_id", c.getCursorString("withdrawal_id")))
                insertList.add(KeyValue("fund_acc_id", c.getCursorString("fund_acc_id")))
                insertList.add(KeyValue("pay_recive_id", c.getCursorString("seller_pay_id")))
                insertList.add(KeyValue("cheque_id", c.getCursorString("cheque_id")))
                insertList.add(KeyValue("cost_id", c.getCursorString("cost_id")))
                insertList.add(KeyValue("deposit_id", c.getCursorString("deposit_id")))
                insertList.add(KeyValue("person_id", "$sellerId"))
                insertList.add(KeyValue("price", "${getDoubleColumn(c, "price")}"))
                insertList.add(KeyValue(WithdrawalTable.infoColumn, c.getCursorString("info")))
                insertList.add(KeyValue(WithdrawalTable.insertByUserColumn, c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(WithdrawalTable.updateByUserColumn, c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(WithdrawalTable.insertTimeColumn, c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(WithdrawalTable.updateTimeColumn, c.getCursorString("last_edit_date")))
                // A date without time gets a fixed time
                if (c.getCursorString("date_time").length == 10) {
                    insertList.add(KeyValue(WithdrawalTable.dateTimeColumn, c.getCursorString("date_time") + " - 01:00:00"))
                } else {
                    // Longer values already carry hours and minutes, so "<date> - 09:15" becomes
                    // "<date> - 09:15:00".
                    insertList.add(KeyValue(WithdrawalTable.dateTimeColumn, c.getCursorString("date_time") + ":00"))
                }
                TableOps.insertRow("withdrawal", insertList,true)
                moveImage(oldDataAddress,"fund","withdrawal_","withdrawal_",c.getCursorLong("withdrawal_id"))
            }
        }
        c.close()

        // Costs copy their period and the account they were paid from; add_date gets ":00" for the
        // seconds.
        c = oldDb.rawQuery("SELECT * FROM cost WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("cost", arrayListOf(KeyValue("cost_id","${c.getCursorLong("cost_id")}"))).not()) {
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("cost_id",c.getCursorString("cost_id")))
                insertList.add(KeyValue("name",c.getCursorString("name")))
                insertList.add(KeyValue("from_date",c.getCursorString("from_date")))
                insertList.add(KeyValue("to_date",c.getCursorString("to_date")))
                insertList.add(KeyValue("pay_from_id",c.getCursorString("pay_from_id")))
                insertList.add(KeyValue("price","${getDoubleColumn(c, "price")}"))
                insertList.add(KeyValue(CostFieldNames.dateTimeColumn,c.getCursorString("add_date")+":00"))
                insertList.add(KeyValue(CostFieldNames.infoColumn,c.getCursorString("info")))
                insertList.add(KeyValue(CostFieldNames.insertByUserColumn,c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(CostFieldNames.updateByUserColumn,c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(CostFieldNames.insertTimeColumn,c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(CostFieldNames.updateTimeColumn,c.getCursorString("last_edit_date")))
                TableOps.insertRow("cost", insertList,true)
                moveImage(oldDataAddress,"cost","cost_","cost_",c.getCursorLong("cost_id"))
            }
        }
        c.close()

        // Returns become back_buy_sell rows. Product, count and price are not stored as columns;
        // they are written into info as text, together with which side returned the goods and how
        // the amount was settled.
        c = oldDb.rawQuery("SELECT * FROM back_from_sale WHERE remove = 0", null)
        while (c.moveToNext())
        {
            if (TableOps.exists("back_buy_sell", arrayListOf(KeyValue("back_buy_sell_id","${c.getCursorLong("back_from_sale_id")}"))).not()) {
                val customerId = c.getCursorLong("customer_id")
                var sellerId = c.getCursorLong("seller_id")
                if (connectedSellerList.contains(sellerId)){
                    sellerId = SellerMapper.getSellerId(oldDb,sellerId)
                }
                // A customer id of 0 or less means no buyer and is stored as -1.
                val buyerId = if (customerId > 0) "$customerId" else "-1"
                // hasSeller is -1 for a negative id, 0 for zero and 1 for a positive id. Only 1
                // stores the seller; both other cases store -1.
                val hasSeller = if (sellerId < 0) -1 else if (sellerId == 0L) 0 else 1
                val sellerValue = if (hasSeller > 0) sellerId.toString() else "-1"
                val insertList:ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("back_buy_sell_id",c.getCursorString("back_from_sale_id")))
                insertList.add(KeyValue("buyer_id",buyerId))
                insertList.add(KeyValue("seller_id",sellerValue))
                insertList.add(KeyValue(BelvaRaRepository.dateTimeColumn,c.getCursorString("date_time")+":00"))
                insertList.add(KeyValue(BelvaRaRepository.insertByUserColumn,c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(BelvaRaRepository.updateByUserColumn,c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(BelvaRaRepository.insertTimeColumn,c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(BelvaRaRepository.updateTimeColumn,c.getCursorString("last_edit_date")))
                var info = c.getCursorString("info")
                // The product name is looked up in the old database through
                // AppConfig.getProductName, because the product id itself is not copied.
                val productName = AppConfig.getProductName(oldDb,c.getCursorLong("product_id"))
                // A newline separates any existing info from the generated lines; empty info gets
                // no leading newline.
                if (info.length>0){
                    info += "\n"
                }
                if (customerId>0) {
                    info += "برگشت از فروش\n"
                }
                if (hasSeller>0){
                    info += "برگشت از خرید\n"
                }
                // The product, count and unit price lines come last, with count and price
                // formatted by PriceFormatter.format2.
                info += "کالای: $productName" + "\n" + "تعداد: "+PriceFormatter.format2(c.getCursorDouble("count"))+"\n"+"فی: "+PriceFormatter.format2(c.getCursorDouble("price"))
                // back_pay_status 2 and 1 each append a settlement note; any other value adds
                // none.
                if (c.getCursorInt("back_pay_status")==2){
                    info+="\nمبلغ معادل پرداخت شد."
                }else if (c.getCursorInt("back_pay_status")==1){
                    info+="\nمبلغ معادل به حساب قبلی اعمال شد."
                }
                insertList.add(KeyValue(BelvaRaRepository.infoColumn,info))
                TableOps.insertRow("back_buy_sell", insertList,true)
                // Return images are read from the old def folder and stored under the
                // back_buy_sell_ prefix.
                moveImage(oldDataAddress,"def","back_from_sale_","back_buy_sell_",c.getCursorLong("back_from_sale_id"))
            }
        }
        c.close()

        // Cheques keep their id and fund account. transaction_type 1 or 3 links the cheque to a
        // buy_sell row through transaction_id, and other types store no buy_sell_id.
        c = oldDb.rawQuery("SELECT * FROM cheque WHERE remove = 0", null)
        while (c.moveToNext()) {
            if (TableOps.exists("cheque", arrayListOf(KeyValue("cheque_id", "${c.getCursorLong("cheque_id")}"))).not()) {
                val insertList: ArrayList<KeyValue> = ArrayList()
                insertList.add(KeyValue("cheque_id", c.getCursorString("cheque_id")))
                insertList.add(KeyValue("fund_acc_id", c.getCursorString("fund_acc_id")))
                // The two names are concatenated without a separator.
                insertList.add(KeyValue("name", c.getCursorString("receiver_name") + c.getCursorString("payer_name")))
                insertList.add(KeyValue("is_passed", c.getCursorString("is_passed")))
                insertList.add(KeyValue("bank_name", c.getCursorString("bank_name")))
                insertList.add(KeyValue("cheque_number", c.getCursorString("cheque_number")))
                // received_date becomes the cheque's date-time with ":00" appended, while due_date
                // is copied unchanged.
                insertList.add(KeyValue(ChequeRepository.dateTimeColumn, c.getCursorString("received_date") + ":00"))
                insertList.add(KeyValue("due_date", c.getCursorString("due_date")))
                insertList.add(KeyValue("amount", "" + getDoubleColumn(c, "cheque_price")))
                insertList.add(KeyValue(ChequeRepository.infoColumn, c.getCursorString("info")))
                insertList.add(KeyValue(ChequeRepository.insertByUserColumn, c.getCursorString("insert_by_user")))
                insertList.add(KeyValue(ChequeRepository.updateByUserColumn, c.getCursorString("modify_by_user")))
                insertList.add(KeyValue(ChequeRepository.insertTimeColumn, c.getCursorString("in5ert_date")))
                insertList.add(KeyValue(ChequeRepository.updateTimeColumn, c.getCursorString("last_edit_date")))
                val transactionId = c.getCursorLong("transaction_id")
                val transactionType = c.getCursorInt("transaction_type")
                if (transactionType == 1 || transactionType == 3) {
                    insertList.add(KeyValue("buy_sell_id", "$transactionId"))
                }
                var sellerId = c.getCursorLong("seller_id")
                if (connectedSellerList.contains(sellerId)){
                    sellerId = SellerMapper.getSellerId(oldDb,sellerId)
                }
                // Type 2 stores Constants.SELF_PERSON_ID as payer and the seller as receiver. Any
                // other type stores the customer as payer and SELF_PERSON_ID as receiver, plus the
                // seller as transfer_to_id when its id is above 0.
                if (c.getCursorInt("type") == 2) {
                    insertList.add(KeyValue("payer_id", "${Constants.SELF_PERSON_ID}"))
                    insertList.add(KeyValue("receiver_id", "${sellerId}"))
                } else {
                    var sellerId = c.getCursorLong("seller_id")
                    if (connectedSellerList.contains(sellerId)){
                        sellerId = SellerMapper.getSellerId(oldDb,sellerId)
                    }
                    if (sellerId > 0) {
                        insertList.add(KeyValue("transfer_to_id", "${sellerId}"))
                    }

                    insertList.add(KeyValue("receiver_id", "${Constants.SELF_PERSON_ID}"))
                    insertList.add(KeyValue("payer_id", c.getCursorString("customer_id")))
                }
                TableOps.insertRow("cheque", insertList,true)
                moveImage(oldDataAddress,"cheque","cheque_","cheque_",c.getCursorLong("cheque_id"))
            }
        }
        c.close()

        // Invoices are read without a remove filter and become pre_invoice rows. Their content is
        // a JSON object whose product_list entries are arrays of name, price text, count text and
        // product id; these are rebuilt as ListStruct items and stored again as Gson JSON.
        c = oldDb.rawQuery("SELECT * FROM invoice", null)
        while (c.moveToNext()) {
            if (TableOps.exists("pre_invoice", arrayListOf(KeyValue("pre_invoice_id", "${c.getCursorLong("invoice_id")}"))).not()) {
                // Any failure for one invoice, such as content that is not a JSON object, skips
                // only that invoice and leaves the transaction running.
                try {
                    val product = ArrayList<ListStruct>()
                    val jsonString = c.getCursorString("content")
                    val jsonObject = JSONObject(jsonString)
                    val products = AppUtils.getOptJsonArray(jsonObject,"product_list")
                    val size = products.length()
                    var sum = 0.0
                    for (i in 0 until size) {
                        try {
                            // The casts throw for entries whose name, price or count is not a
                            // string; the catch skips that entry, so it is missing from both the
                            // list and sum.
                            val productArray = products.get(i) as JSONArray
                            val name = productArray.get(0) as String
                            val price = AppUtils.parseDecimal(productArray.get(1) as String)
                            val count = AppUtils.parseDecimal(productArray.get(2) as String)
                            val productId = AppUtils.getArrayLong(productArray,3)
                            // This sum uses plain addition rather than AppUtils.sumPrecise as the
                            // buy lists do.
                            sum += price*count
                            val listItem = ListStruct()
                            listItem.name = name
                            listItem.product_id = productId
                            listItem.count = count
                            listItem.fee = price
                            product.add(listItem)
                        }catch (_:Exception){}
                    }
                    // The date comes from the nested date object and the customer details from the
                    // customer object, looked up with the InvoiceKeys names through the opt-style
                    // AppUtils helpers.
                    val dateTimeObjet = AppUtils.getOptJsonObject(jsonObject,InvoiceKeys.dateObjectKey)
                    val date = AppUtils.getOptString(dateTimeObjet,InvoiceKeys.dateKey)
                    val customerObjet = AppUtils.getOptJsonObject(jsonObject,InvoiceKeys.customerObjectKey)
                    val name = AppUtils.getOptString(customerObjet,InvoiceKeys.nameKey)
                    val phone = AppUtils.getOptString(customerObjet,InvoiceKeys.phoneKey)
                    val address = AppUtils.getOptString(customerObjet,InvoiceKeys.addressKey)
                    // Author and timestamps are not taken from the old invoice: the current user
                    // name and the current time in milliseconds fill both the insert and the
                    // update fields.
                    val timeStamp = "${System.currentTimeMillis()}"
                    val userName = AccountManager.getUserName()
                    val insertList: ArrayList<KeyValue> = ArrayList()
                    insertList.add(KeyValue("pre_invoice_id", c.getCursorString("invoice_id")))
                    insertList.add(KeyValue("content", "${Gson().toJson(product)}"))
                    insertList.add(KeyValue("sum", "$sum"))
                    insertList.add(KeyValue("name", name))
                    insertList.add(KeyValue("phone", phone))
                    insertList.add(KeyValue("address", address))
                    insertList.add(KeyValue(PreInvoiceDao.dateTimeColumn, date))
                    insertList.add(KeyValue(PreInvoiceDao.insertByUserColumn, userName))
                    insertList.add(KeyValue(PreInvoiceDao.updateByUserColumn, userName))
                    insertList.add(KeyValue(PreInvoiceDao.insertTimeColumn, timeStamp))
                    insertList.add(KeyValue(PreInvoiceDao.updateTimeColumn, timeStamp))
                    TableOps.insertRow("pre_invoice", insertList,true)
                }catch (_:Exception){}
            }
        }
        c.close()
        } catch (e: Throwable) {
            // Ending the transaction without marking it successful rolls back every insert of this
            // run. The old database is then closed and the error rethrown to the caller, while
            // image files already copied stay in place.
            SupermarketApp.database.endTransaction()
            oldDb.close()
            throw e
        }

        // Reached only when every table has finished; marking success before endTransaction
        // commits all inserts at once.
        SupermarketApp.database.setTransactionSuccessful()
        SupermarketApp.database.endTransaction()
        // Runs after the commit, outside the transaction.
        TableSchema.revertUpdates()
        // The dialog is posted to the UI thread, so migrateData itself can run on a worker thread.
        activity.runOnUiThread {
            showTransferDoneMessage(activity)
        }
        // The old database is closed last, after the dialog has been posted.
        oldDb.close()
    }

}
