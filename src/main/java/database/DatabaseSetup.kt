/*
 * Creates the app's on-disk folders and the SQLite database, then brings every table, index and
 * default row into place, and offers small schema queries used elsewhere. createDatabase runs in a
 * fixed order: it checks the login, prepares the folders, opens the database into
 * SupermarketApp.database, creates the tables, adds the indexes, and finally runs the seeding and
 * cleanup steps that read and write those tables. The other helpers all go through the same shared
 * SupermarketApp.database handle, so they only work once createDatabase has set it. Table and
 * column names are spliced into SQL text directly rather than bound as parameters.
 */
package database

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.account.AccountManager
import app.inout.InOutTable
import app.media.Constants
import app.person.balance.PersonDao
import app.sku.ItemNameFormatter
import app.sku.SkuAttributeTable
import app.cheque.ChequeRepository
import app.data.PreInvoiceDao
import app.inventory.InventoryDao
import app.withdrawal.WithdrawalTable
import app.year.YearTable
import app.catalog.CatalogRepository
import buysell.BuySellRepository
import belvara.BelvaRaRepository
import cost.CostDateField
import costgroup.CostTypes
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.product.ProductDao
import payment.PayReceiveTable
import persongroup.PersonGroupTable
import service.ServiceRepo
import sku.SkuRepo
import store.StoreTable
import tools.Extensions
import tools.SettingTable
import ui.order.OrderTableView
import java.io.File

object DatabaseSetup {

    /**
     * Runs SQLite ALTER TABLE ADD COLUMN, which fails if the column already exists, so callers can
     * check with columnExists first.
     */
    fun addColumn(tb_name: String, colume_name: String, colume_type: String) {
        SupermarketApp.database.execSQL("ALTER TABLE $tb_name ADD COLUMN $colume_name $colume_type")
    }

    fun createDatabase(context: Context) {
        // Does nothing when no user is logged in, so the database handle stays unset until a login
        // happens.
        if (!AccountManager.isLoggedIn()) return
        val app = SupermarketApp
        // Move the legacy "DB/" folder to the current database path
        val oldBase = File(app.databasePath())
        val oldFolder = File(app.basePath + "DB/")
        if (oldFolder.exists()) {
            // Renaming moves the whole folder, with its database file, to the current path;
            // afterwards the old folder no longer exists, so this runs at most once.
            oldFolder.renameTo(oldBase)
        }
        // mkdirs returns true only when it actually created the folder, meaning no earlier
        // database existed here, so sync state left from before is cleared.
        val made = oldBase.mkdirs()
        if (made) app.syncController.clearSyncState()
        val images = File(app.imageDir)
        images.mkdirs()
        val files = File(app.getExportDirectory())
        files.mkdirs()
        val temp = File(app.shareDir)
        temp.mkdirs()
        val dir = File(app.backupDir)
        dir.mkdirs()
        val folder = File(app.databasePath())
        folder.mkdirs()
        // Opening and closing once makes sure db.sqlite exists in the folder before the open
        // helper is pointed at it.
        SQLiteDatabase.openOrCreateDatabase(app.databasePath() + "db.sqlite", null).close()
        app.database = DatabaseOpenHelper(context, "db.sqlite", app.databasePath(), 1).writableDatabase
        // Each table's columns come from its owning class; all tables must exist before the index
        // statements and seeding calls below touch them.
        TableSchema.createTable("person", PersonDao.instance.columns)
        TableSchema.createTable("buy_sell", BuySellRepository.instance.columns)
        TableSchema.createTable("pay_recive", PayReceiveTable.instance.columns)
        TableSchema.createTable("product", ProductDao.instance.getProductColumns())
        TableSchema.createTable("in_out", InOutTable.instance.columns)
        TableSchema.createTable("store", StoreTable.instance.columns)
        TableSchema.createTable("sku", SkuRepo.instance.columns)
        TableSchema.createTable("inventory", InventoryDao.instance.getTableSchema())
        TableSchema.createTable("sku_attribute", SkuAttributeTable.instance.columns)
        TableSchema.createTable("sku_value", ItemNameFormatter.instance.columns)
        TableSchema.createTable("product_category", ProductCategory.instance.tableColumns)
        TableSchema.createTable("cheque", ChequeRepository.instance.columns)
        TableSchema.createTable("pre_invoice", PreInvoiceDao.instance.columns)
        TableSchema.createTable("cost", CostDateField.instance.columns)
        TableSchema.createTable("cost_group", CostTypes.instance.columns)
        TableSchema.createTable("fund_acc", FundAccFieldNames.instance.columns)
        TableSchema.createTable("deposit", DepositRepository.instance.columns)
        TableSchema.createTable("withdrawal", WithdrawalTable.instance.columns)
        TableSchema.createTable("back_buy_sell", BelvaRaRepository.instance.columns)
        TableSchema.createTable("setting", SettingTable.instance.columns)
        TableSchema.createTable("extraDate", AppConfig.instance.columns)
        TableSchema.createTable("service", ServiceRepo.instance.columns)
        TableSchema.createTable("invoice_cost", ObneTecRepo.instance.columns)
        TableSchema.createTable("person_group", PersonGroupTable.instance.columns)
        TableSchema.createTable("orderr", OrderTableView.instance.columns)
        TableSchema.createTable("catalog", CatalogRepository.instance.columns)
        TableSchema.createTable("year", YearTable.instance.columns)
        // IF NOT EXISTS lets this whole block run on every setup without failing once the indexes
        // are there.
        app.database.execSQL("CREATE INDEX IF NOT EXISTS person_id ON person (person_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + TableSchema.getMustUpdateKeyName() + "_e ON person (" + TableSchema.getMustUpdateKeyName() + ")")
        // SQLite index names are unique across the whole database, so the same column indexed in
        // several tables gets a suffix: buy_sell_id here, buy_sell_id_b on pay_recive and
        // buy_sell_id_a on in_out.
        app.database.execSQL("CREATE INDEX IF NOT EXISTS buy_sell_id ON buy_sell (buy_sell_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS buyer_id ON buy_sell (buyer_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS seller_id ON buy_sell (seller_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + BuySellRepository.instance.dateTimeColumn + "_a ON buy_sell (" + BuySellRepository.instance.dateTimeColumn + ")")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + TableSchema.getMustUpdateKeyName() + "_d ON buy_sell (" + TableSchema.getMustUpdateKeyName() + ")")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS pay_recive_id ON pay_recive (pay_recive_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS payer_id_b ON pay_recive (payer_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS receiver_id_b ON pay_recive (receiver_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS buy_sell_id_b ON pay_recive (buy_sell_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + PayReceiveTable.instance.dateTimeColumn + " ON pay_recive (" + PayReceiveTable.instance.dateTimeColumn + ")")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS is_draft ON pay_recive (is_draft)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + PayReceiveTable.instance.yearColumn + "_b ON pay_recive (" + PayReceiveTable.instance.yearColumn + ")")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + TableSchema.getMustUpdateKeyName() + "_f ON pay_recive (" + TableSchema.getMustUpdateKeyName() + ")")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS product_id ON product (product_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS in_out_id ON in_out (in_out_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS buy_sell_id_a ON in_out (buy_sell_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS product_id_a ON in_out (product_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS sku_id_a ON in_out (sku_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS back_attach_id_a ON in_out (back_attach_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + InOutTable.instance.removeColumn + "_a ON in_out (" + InOutTable.instance.removeColumn + ")")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS " + InOutTable.instance.yearColumn + "_a ON in_out (" + InOutTable.instance.yearColumn + ")")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS store_id ON store (store_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS sku_id ON sku (sku_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS inventory_id ON inventory (inventory_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS product_id_t ON inventory (product_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS sku_attribute_id ON sku_attribute (sku_attribute_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS sku_value_id ON sku_value (sku_value_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS product_category_id ON product_category (product_category_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS cheque_id ON cheque (cheque_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS pre_invoice_id ON pre_invoice (pre_invoice_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS cost_id ON cost (cost_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS fund_acc_id ON fund_acc (fund_acc_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS deposit_id ON deposit (deposit_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS withdrawal_id ON withdrawal (withdrawal_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS back_buy_sell_id ON back_buy_sell (back_buy_sell_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS setting_id ON setting (setting_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS service_id ON service (service_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS invoice_cost_id ON invoice_cost (invoice_cost_id)")
        app.database.execSQL("CREATE INDEX IF NOT EXISTS is_draft_c ON cheque (is_draft)")
        // Seeding and cleanup run last because they read and write the tables and indexes created
        // above.
        StoreTable.instance.ensureDefaultStore()
        FundAccFieldNames.instance.refresh()
        // Drafts are removed on every setup, so no draft payment or cheque outlives a restart of
        // this routine.
        deleteDrafts()
        SkuAttributeTable.instance.seedAttributes()
        PersonGroupTable.instance.insertDefaults()
        PreInvoiceDao.instance.migrateInvoiceContent()
        SettingTable.instance.backfillSettingIds()
        InOutTable.instance.zeroOneSidedRows()
        YearTable.instance.ensureDefaultYear()
    }

    /**
     * Returns true when the table has a column with this name.
     */
    fun columnExists(inTable: String, columnName: String?): Boolean {
        var cursor: Cursor? = null
        try {
            // LIMIT 0 returns no rows, but the cursor still carries the column names, which is all
            // getColumnIndex needs; it returns -1 when the name is absent.
            cursor = SupermarketApp.database.rawQuery("SELECT * FROM $inTable LIMIT 0", null)
            return cursor.getColumnIndex(columnName) != -1
        } catch (e: Exception) {
            // Ignore
        } finally {
            cursor?.close()
        }
        return false
    }

    /**
     * Returns the <table>_id value of the row with the highest id, or 1 when the table is empty
     * because moveToLast then fails and the default is kept.
     */
    fun lastRowId(table: String): Long {
        val cursor = SupermarketApp.database.rawQuery("SELECT ${table}_id FROM $table ORDER BY id DESC LIMIT 1;", null)
        var lastId = 1L
        if (cursor.moveToLast()) lastId = Extensions.getCursorLong(cursor, table + "_id")
        cursor.close()
        return lastId
    }

    fun tableExists(tableName: String): Boolean {
        // The table name is bound as a parameter and matched against sqlite_master, so a count
        // above zero means the table exists.
        val cursor = SupermarketApp.database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", arrayOf(tableName))
        if (cursor.count > 0) {
            cursor.close()
            return true
        }
        cursor.close()
        return false
    }

    /**
     * Draft rows can be marked two ways: their info column equals Constants.IS_DRAFT, or is_draft
     * is '1'. Both forms are deleted from pay_recive and cheque.
     */
    fun deleteDrafts() {
        val app = SupermarketApp
        app.database.execSQL("Delete From pay_recive " + "WHERE " + PayReceiveTable.instance.infoColumn + " = '" + Constants.IS_DRAFT + "'")
        app.database.execSQL("Delete From cheque " + "WHERE " + ChequeRepository.instance.infoColumn + " = '" + Constants.IS_DRAFT + "'")
        app.database.execSQL("Delete From pay_recive " + "WHERE is_draft = '1'")
        app.database.execSQL("Delete From cheque " + "WHERE is_draft = '1'")
    }

    /**
     * A fixed list of 25 table names. It differs from the tables createDatabase makes: inventory
     * and extraDate are not in it.
     */
    fun tableNames() = arrayOf(
        "person", "buy_sell", "product", "pay_recive", "in_out", "product_category",
        "store", "cost", "cost_group", "fund_acc", "cheque", "deposit", "withdrawal",
        "pre_invoice", "back_buy_sell", "service", "invoice_cost", "sku", "sku_attribute",
        "sku_value", "person_group", "setting", "orderr", "year", "catalog"
    )
}
