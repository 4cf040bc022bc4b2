/*
 * A screen that either renames an existing financial year or opens a new one and carries the old
 * year's closing balances into it. In add mode the user must first start a backup, then pass a
 * password check and a confirmation dialog, after which saveYear runs in a background job.
 * saveYear reads live person, product, SKU, fund-account and cheque data and writes one opening
 * row per non-zero balance, each tagged with the new year id. Only then does it insert the year
 * row, make it current and run the global recalculations. getPersonChequeBalance supplies the
 * cheque part of each person's balance.
 */
package tools.DB.year

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import app.account.AccountManager
import buysell.BuySellRepository
import app.cheque.ChequeRepository
import database.KeyValue
import database.LedgerQueries
import database.TableOps
import database.TableSchema
import deposit.DepositRepository
import fundacc.FundAccFieldNames
import app.inout.InOutTable
import app.inventory.InventoryDao
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import kotlin.math.abs
import app.media.BackgroundJob
import app.media.BackupManager
import payment.PayReceiveTable
import app.person.balance.PersonDao
import sku.SkuRepo
import tools.AppDialogs
import tools.AppUtils
import tools.Extensions
import tools.activity.SecureBaseActivity
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import widgets.FormViews
import app.year.YearTable
import app.withdrawal.WithdrawalTable

/**
 * The edit/add mode comes from the locked flag, which onCreate sets from the year_id extra.
 */
class ActivityAddYear : SecureBaseActivity() {


    /**
     * All three views are assigned in both branches of onCreate, so the confirm handlers can read
     * them in either mode.
     */
    lateinit var lytAll: LinearLayout
    lateinit var edtName: MyEditText
    lateinit var edtInfo: MyEditText
    /**
     * Holds -1 when no year_id extra was passed, which means add mode.
     */
    private var yearId: Long = 0
    /**
     * Starts false for each new screen instance, so a backup must be started every time before a
     * new year can be opened.
     */
    private var backupReady = false

    /**
     * Called with this activity as the argument. An empty title stops it with an error dialog, and
     * a missing backup stops it with a warning; nothing is written in either case.
     */
    private fun confirmAddYear(activity: ActivityAddYear) {
        if (activity.edtName.string.length == 0) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                "خطا",
                "عنوان دوره مالی نمیتواند خالی باشد"
            )
            return
        }
        if (!activity.backupReady) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity, "هشدار",
                "ابتدا از اطلاعات پشتیبان گیری کنید."
            )
            return
        }

        var loadingDialog: Dialog? = null

        // The order is password check, then confirmation dialog, then a loading dialog, then
        // saveYear on a background job. Only the finish step of that job touches the UI.
        activity.checkPasswordThen {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                "دوره مالی جدید",
                "آیا برای ثبت دوره مالی جدید مطمئن هستید؟",
                "بله",
                onClickLeft = {
                    loadingDialog = AppUtils.createLoadingDialog(activity, false)
                    BackgroundJob(
                        heavyWork = {
                            activity.saveYear()
                        }, finishWork = {
                            loadingDialog?.let { dialog ->
                                AppUtils.dismissSafely(dialog)
                            }
                            SecureBaseActivity.registerCallback {
                                // This activity finishes right after this call, so the success
                                // message is shown on whatever Activity the registered callback
                                // later receives.
                                showAddYearSuccessMessage(it)
                            }
                            activity.finish()
                        }
                    ).start()
                }
            )
        }
    }

    /**
     * Shows a single fixed success message, used only through the callback registered in
     * confirmAddYear.
     */
    private fun showAddYearSuccessMessage(activity: Activity) {
        AppDialogs.showTwoButtonDialogWithDefaults(
            activity,
            "شروع دوره مالی جدید",
            "عملیات با موفقیت به پایان رسید."
        )
    }

    /**
     * Edit mode checks only that the title is not empty. It needs no backup or password and runs
     * saveYear directly on the calling thread.
     */
    private fun confirmEditYear(activity: ActivityAddYear){
        if (activity.edtName.string.length == 0) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                "خطا",
                "عنوان دوره مالی نمیتواند خالی باشد"
            )
            return
        }

        // In edit mode saveYear takes its locked branch, so only the year row is updated before
        // the screen closes.
        activity.saveYear()
    }

    /**
     * This is the only place that sets backupReady.
     */
    private fun onBackupClicked(activity: ActivityAddYear) {
        // With no network the click does nothing at all, so the flag stays false.
        if (!AppUtils.isNetworkConnected()) return
        // Users who are not logged in get a two-button dialog built from string resources, and its
        // left button opens the login or sign-up dialog.
        if (!AccountManager.isLoggedIn()) {
            AppDialogs.showTwoButtonDialogWithDefaults(
                activity,
                activity.getString(2131951912),
                activity.getString(2131952524),
                activity.getString(2131953336),
                activity.getString(2131952047),
                onClickLeft = {
                    AppDialogs.showLoginOrSignUpDialog(activity)
                }
            )
            return
        }

        // The flag is set as soon as the backup is started, and confirmAddYear checks only this
        // flag.
        activity.backupReady = true
        BackupManager.backup(activity, AccountManager.getUserName())
    }


    // Edit mode updates the year row; otherwise opens a new year and carries
    // person balances, stock, fund accounts and passed cheques into it.
    fun saveYear() {
        // The locked branch writes name, info and a fresh timestamp to the row whose year_id
        // matches yearId, then closes the screen without touching any other table.
        if (isLocked) {
            val arrayList = ArrayList<KeyValue>()
            arrayList.add(KeyValue("name", edtName.string))
            arrayList.add(KeyValue(YearTable.infoColumn, edtInfo.string))
            arrayList.add(KeyValue(YearTable.dateTimeColumn, AppUtils.getPersianDateTime()))

            TableOps.updateRowsWhere("year", arrayList, KeyValue("year_id", yearId.toString()), true)
            finish()
            return
        }


        // Runs before any reads, so the schema updates are in place when the carry-over queries
        // run.
        TableSchema.applyUpdates()
        val lastYearId = YearTable.getLastYearId()
        // The new id is always one above the last, for example last year 3 gives 4. Every carried
        // row below is tagged with this id before the year row itself exists.
        val newYearId = lastYearId + 1

        // Only persons not marked removed get an opening entry.
        val cursorPerson = SupermarketApp.database.rawQuery("SELECT person_id FROM person WHERE remove = 0",null)
        while (cursorPerson.moveToNext()){
            val personId = Extensions.getCursorLong(cursorPerson, "person_id")
            val personBalance = PersonDao.getBalance(personId)
            val chequeBalance = getPersonChequeBalance(personId)
            // The net balance is the person's balance minus their passed-cheque balance. For
            // example, a balance of 500 with a cheque balance of 200 gives 300.
            val sum = AppUtils.sumPrecise(personBalance, -chequeBalance)
            // People whose net balance is exactly zero get no pay_recive row.
            if (sum == 0.0) continue


            val entryList = ArrayList<KeyValue>()

            entryList.add(KeyValue(PayReceiveTable.dateTimeColumn, AppUtils.getPersianDateTime()))
            entryList.add(KeyValue(PayReceiveTable.insertByUserColumn, "SYSTEM"))
            entryList.add(KeyValue(PayReceiveTable.updateByUserColumn, "SYSTEM"))
            entryList.add(KeyValue(PayReceiveTable.yearColumn, newYearId.toString()))
            entryList.add(KeyValue("amount", abs(sum).toString()))

            // A negative net balance becomes a payment from the person to counterparty -1, and a
            // positive one a payment from -1 to the person. Either way the amount is the absolute
            // value, so -150 is stored as 150 with the person as payer.
            if (sum < 0){
                entryList.add(KeyValue("payer_id", "$personId"))
                entryList.add(KeyValue("receiver_id", "-1"))
                entryList.add(KeyValue(PayReceiveTable.infoColumn, "طلب اول دوره"))
            }
            else {
                entryList.add(KeyValue("receiver_id", "$personId"))
                entryList.add(KeyValue("payer_id", "-1"))
                entryList.add(KeyValue(PayReceiveTable.infoColumn, "بدهی اول دوره"))
            }

            // One row is written per person with a non-zero net balance, marked as inserted and
            // updated by SYSTEM.
            TableOps.insertRow("pay_recive",entryList,true)

        }

        cursorPerson.close()
        // Advanced products are skipped here; stock held per SKU is carried by the SKU loop below.
        val cursorProduct = SupermarketApp.database.rawQuery("SELECT product_id,zarib FROM product WHERE remove = 0 and is_advanced_product = 0",null)
        while (cursorProduct.moveToNext()){
            val productId = Extensions.getCursorLong(cursorProduct, "product_id")
            val productZarib = Extensions.getCursorDouble(cursorProduct, "zarib")
            val totals = InventoryDao.getProductTotals(productId)
            // The second total is converted through zarib before adding. For example, first 10,
            // second 6 and zarib 3 give 10 + 6/3 = 12, while zarib 0 uses only the first total so
            // there is no division by zero.
            val totalInFactor = if (productZarib == 0.0) totals.first else
                totals.first + (totals.second / productZarib)
            // Products whose stock nets to zero get no in_out row.
            if (totalInFactor == 0.0) continue

            val entryList = ArrayList<KeyValue>()

            entryList.add(KeyValue(InOutTable.dateTimeColumn,AppUtils.getPersianDateTime()))
            entryList.add(KeyValue("product_id","$productId"))
            entryList.add(KeyValue("store_id","1"))
            entryList.add(KeyValue(InOutTable.insertByUserColumn,"SYSTEM"))
            entryList.add(KeyValue(InOutTable.updateByUserColumn,"SYSTEM"))
            entryList.add(KeyValue(InOutTable.yearColumn,newYearId.toString()))


            // Negative stock becomes an output row priced at sell_price and flagged no_benefit.
            // Positive stock becomes an input row at buy_price. All rows go to store 1.
            if (totalInFactor < 0){
                val sellPrice = ProductDao.getColumnValue("sell_price",productId)
                entryList.add(KeyValue("fee","$sellPrice"))
                entryList.add(KeyValue("price","$sellPrice"))
                entryList.add(KeyValue("output", abs(totalInFactor).toString()))
                entryList.add(KeyValue("no_benefit", "1"))
                entryList.add(KeyValue(InOutTable.infoColumn, "کسری اول دوره"))
            }else{
                val buyPrice = ProductDao.getColumnValue("buy_price",productId)
                entryList.add(KeyValue("fee","$buyPrice"))
                entryList.add(KeyValue("price","$buyPrice"))
                entryList.add(KeyValue("input",totalInFactor.toString()))
                entryList.add(KeyValue(InOutTable.infoColumn, "موجودی اول دوره"))
            }

            TableOps.insertRow("in_out",entryList,true)


        }

        cursorProduct.close()
        val cursorSku = SupermarketApp.database.rawQuery(
            "SELECT sku_id, product_id FROM sku WHERE remove = 0",
            null
        )

        while (cursorSku.moveToNext()) {
            val skuId = Extensions.getCursorLong(cursorSku, "sku_id")
            val productId = Extensions.getCursorLong(cursorSku, "product_id")
            // SKU stock comes from getSkuTotal with a second argument of 0, with no zarib
            // conversion. The row carries both sku_id and product_id.
            var totalInfactor = InventoryDao.getSkuTotal(skuId, 0)
            if (totalInfactor == 0.0) continue
            val entryList = ArrayList<KeyValue>()
            entryList.add(KeyValue(InOutTable.dateTimeColumn, AppUtils.getPersianDateTime()))
            entryList.add(KeyValue("sku_id", skuId.toString()))
            entryList.add(KeyValue("product_id", productId.toString()))
            entryList.add(KeyValue("store_id", 1.toString()))
            entryList.add(KeyValue(InOutTable.insertByUserColumn, "SYSTEM"))
            entryList.add(KeyValue(InOutTable.updateByUserColumn, "SYSTEM"))
            entryList.add(KeyValue(InOutTable.yearColumn, newYearId.toString()))

            // The sign rules match the product loop: a shortfall is an output at sell price
            // flagged no_benefit, and positive stock is an input at buy price.
            if (totalInfactor < 0) {
                val sellPrice = SkuRepo.getPriceByColumn("sell_price",skuId)
                entryList.add(KeyValue("fee", sellPrice.toString()))
                entryList.add(KeyValue("price", sellPrice.toString()))
                entryList.add(KeyValue("output", abs(totalInfactor).toString()))
                entryList.add(KeyValue("no_benefit", "1"))
                entryList.add(KeyValue(InOutTable.infoColumn, "کسری اول دوره"))
            } else {
                val buyPrice = SkuRepo.getPriceByColumn("buy_price",skuId)
                entryList.add(KeyValue("fee", buyPrice.toString()))
                entryList.add(KeyValue("price", buyPrice.toString()))
                entryList.add(KeyValue("input", totalInfactor.toString()))
                entryList.add(KeyValue(InOutTable.infoColumn, "موجودی اول دوره"))
            }

            TableOps.insertRow("in_out",entryList,true)
        }




        cursorSku.close()
        // Each fund account's balance is carried as a single row. A negative balance becomes a
        // withdrawal of its absolute value, a positive one becomes a deposit, and zero writes
        // nothing.
        val cursorFundAcc = SupermarketApp.database.rawQuery("SELECT fund_acc_id FROM fund_acc WHERE remove = 0",null)
        while (cursorFundAcc.moveToNext()){
            val fundAccId = Extensions.getCursorLong(cursorFundAcc, "fund_acc_id")
            val inventory = FundAccFieldNames.getFundBalance(fundAccId)
            if (inventory < 0){
                val entryList = ArrayList<KeyValue>()
                entryList.add(KeyValue(WithdrawalTable.dateTimeColumn,AppUtils.getPersianDateTime()))
                entryList.add(KeyValue("price", abs(inventory).toString()))
                entryList.add(KeyValue("fund_acc_id","$fundAccId"))
                entryList.add(KeyValue(WithdrawalTable.infoColumn, "کسری اول دوره"))
                entryList.add(KeyValue(WithdrawalTable.yearColumn,newYearId.toString()))
                entryList.add(KeyValue(WithdrawalTable.insertByUserColumn,"SYSTEM"))
                entryList.add(KeyValue(WithdrawalTable.updateByUserColumn,"SYSTEM"))
                TableOps.insertRow("withdrawal",entryList,true)
            }else if (inventory > 0){
                val entryList = ArrayList<KeyValue>()
                entryList.add(KeyValue(DepositRepository.dateTimeColumn,AppUtils.getPersianDateTime()))
                entryList.add(KeyValue("price", inventory.toString()))
                entryList.add(KeyValue("fund_acc_id","$fundAccId"))
                entryList.add(KeyValue(DepositRepository.infoColumn, "موجودی اول دوره"))
                entryList.add(KeyValue(DepositRepository.yearColumn,newYearId.toString()))
                entryList.add(KeyValue(DepositRepository.insertByUserColumn,"SYSTEM"))
                entryList.add(KeyValue(DepositRepository.updateByUserColumn,"SYSTEM"))
                TableOps.insertRow("deposit",entryList,true)
            }

        }

        cursorFundAcc.close()
        val previousYearName = YearTable.getYearName(lastYearId)
        // Only passed cheques from the year being closed are copied. The previous year's name is
        // read first so it can be appended to each copy's info text.
        val cursorCheque = SupermarketApp.database.rawQuery("SELECT * FROM cheque WHERE remove = 0 and is_passed = 1 and year = $lastYearId",null)

        while (cursorCheque.moveToNext()){
            // Each cheque is reloaded in full by id, and its fields are copied into a new cheque
            // row that is tagged with the new year and SYSTEM.
            val cheque = LedgerQueries.loadCheque(Extensions.getCursorLong(cursorCheque, "cheque_id"))
            val list = ArrayList<KeyValue>()
            list.add(KeyValue("fund_acc_id","${cheque.fundAccId}"))
            list.add(KeyValue("buy_sell_id","${cheque.buySellId}"))
            list.add(KeyValue("cheque_number",cheque.chequeNumberText))
            list.add(KeyValue("name",cheque.name))
            list.add(KeyValue("bank_name",cheque.bankName))
            list.add(KeyValue("payer_id","${cheque.payerId}"))
            list.add(KeyValue("receiver_id","${cheque.receiverId}"))
            list.add(KeyValue("transfer_to_id","${cheque.transferToId}"))
            list.add(KeyValue("pay_for",cheque.payFor))
            list.add(KeyValue("amount","${cheque.amount}"))
            list.add(KeyValue("transfer_date_time",cheque.transferDateTime))
            list.add(KeyValue("due_date",cheque.chequeNumber))
            list.add(KeyValue("is_passed","${cheque.isPassed}"))
            list.add(KeyValue(ChequeRepository.yearColumn,"$newYearId"))
            list.add(KeyValue(ChequeRepository.insertByUserColumn,"SYSTEM"))
            list.add(KeyValue(ChequeRepository.updateByUserColumn,"SYSTEM"))
            // The copied info keeps the original text and adds a note naming the previous year.
            list.add(KeyValue(ChequeRepository.infoColumn, cheque.info + " - " + "انتقال از دوره مالی $previousYearName"))
            TableOps.insertRow("cheque",list,true)
        }

        cursorCheque.close()
        val list = ArrayList<KeyValue>()

        // The year row is inserted only after all carried rows, using the same newYearId that
        // those rows already reference.
        list.add(KeyValue("year_id", newYearId.toString()))
        list.add(KeyValue("name", edtName.string))
        list.add(KeyValue(YearTable.infoColumn, edtInfo.string))
        list.add(KeyValue(YearTable.dateTimeColumn, AppUtils.getPersianDateTime()))

        TableOps.insertRow("year",list,true)
        val app = SupermarketApp
        // Caches and state are refreshed and the current year is switched to the new id before the
        // recalculations below run.
        app.clearUserCache()
        app.refreshState()
        app.setCurrentYearId(newYearId)

        // These four calls rebuild buy/sell totals, person balances, product stock and flagged
        // fund accounts once all carry-over rows and the new year row exist.
        BuySellRepository.recalculateAll()
        PersonDao.updateAllBalances()
        InventoryDao.syncAllProducts()
        FundAccFieldNames.revertFlaggedFundAccounts()

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_add_year)
        // A missing extra gives -1, so any id of 0 or more switches the screen into locked edit
        // mode.
        yearId = intent.getLongExtra("year_id", -1L)
        setLocked(yearId >= 0L)
        lytAll = findViewById<LinearLayout>(R.id.lytAll)


        if (isLocked){
            setHeaderTitle("ویرایش سال مالی")
        }else {
            setHeaderTitle("افزودن سال مالی")
        }

        disableRefresh()
        bottomView.show()



        // Add mode builds an empty text view, a backup warning, the backup button, the two fields
        // and the start button, so the backup button appears above the start button.
        if (!isLocked){


            FormViews.createTextView(
                this,
                lytAll,
                ""
            )

            FormViews.createTextView(
                this,
                lytAll,
                "قبل از ایجاد دوره مالی جدید حتما از اطلاعات فایل پشتیبان تهیه کنید.",
                gravity = Gravity.CENTER
            )

            MyBtn(this, lytAll, text = "پشتیبان گیری") {
                onBackupClicked(this)
            }

             edtName = MyEditText(
                 this,
                parent = lytAll,
                hint = "عنوان دوره مالی جدید"
            )

            edtInfo = MyEditText(
                this,
                parent = lytAll,
                hint = "توضیحات بیشتر"
            )


            MyBtn(
                this,
                lytAll,
                text = "شروع فرایند ایجاد دوره مالی جدید"
            ){
                confirmAddYear(this)
            }


        }else{

            edtName = MyEditText(
                this,
                parent = lytAll,
                hint = "عنوان دوره مالی جدید"
            )

            edtInfo = MyEditText(
                this,
                parent = lytAll,
                hint = "توضیحات بیشتر"
            )

            // Edit mode reads the year row by id, ignoring rows marked removed.
            val cursor = SupermarketApp.database.rawQuery("SELECT * FROM year where year_id = '$yearId' and remove = 0", null)

            // If no matching row is found, the screen shows a toast and closes before any save
            // button is added.
            if (cursor.count == 0) {
                cursor.close()
                AppUtils.showToast(
                    this,
                    getString(R.string.msg_record_not_found_or_deleted)
                )
                finish()
                return
            }


            // The fields are filled from the first row only and stay empty if it cannot be read.
            if (cursor.moveToFirst()) {
                edtName.setText(Extensions.getCursorString(cursor, "name"))
                edtInfo.setText(Extensions.getCursorString(cursor, YearTable.infoColumn))
            }

            cursor.close()
            MyBtn(this, lytAll, text = "ذخیره"){
                confirmEditYear(this)
            }
        }


    }


    /**
     * Sums a person's passed cheques, using the query's SupermarketApp.sqlFilter fragment, where
     * the person appears as payer, receiver or transfer target.
     */
    fun getPersonChequeBalance(personId: Long): Double {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM cheque WHERE remove = 0 " + SupermarketApp.sqlFilter + " and is_passed = 1 AND (payer_id = $personId OR receiver_id = $personId  OR transfer_to_id = $personId)",
            null
        )

        // Each step uses sumPrecise instead of plain addition, and the result is 0.0 when no
        // cheque matches.
        var balance = 0.0
        while (cursor.moveToNext()) {
            val amount = Extensions.getCursorDouble(cursor, "amount")
            val payerId = Extensions.getCursorLong(cursor, "payer_id")
            val receiverId = Extensions.getCursorLong(cursor, "receiver_id")
            val transferToId = Extensions.getCursorLong(cursor, "transfer_to_id")

            // A cheque with payer -1 adds its amount. Otherwise, one with receiver -1 subtracts
            // its amount unless it was transferred to this person. For example, payer 7, receiver
            // -1 and amount 100 give -100 for person 7, which saveYear turns into a net +100
            // adjustment.
            if (payerId == -1L) {
                balance = AppUtils.sumPrecise(balance, amount)

            } else if (receiverId == -1L && transferToId != personId) {
                balance = AppUtils.sumPrecise(balance, -amount)
            }

            // Checked separately from the branch above, so a transfer to this person adds the
            // amount even when the payer is -1, in which case the amount is added twice.
            if (transferToId == personId) {
                balance = AppUtils.sumPrecise(balance, amount)
            }
        }
        cursor.close()
        return balance
    }


}
