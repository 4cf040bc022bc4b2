/*
 * Loads single rows of the sales, stock movement, cheque, sku, payment, person, deposit,
 * withdrawal, cost, invoice cost, fund account, service and product tables from
 * SupermarketApp.database into plain mutable holder classes, each loader keyed by the row's
 * primary id. Each loader creates a holder whose fields default to 0, 0.0 or empty text, runs a
 * raw query, copies columns through the tools.Extensions cursor helpers, closes the cursor and
 * returns the holder. An id with no row therefore gives back an all-default object, not null.
 * Column names come partly from string literals and partly from constants on the repository and
 * table objects, so a renamed column has to be changed in both places. Summary and Note are plain
 * holders with no loader here, and loadSku is the only loader that calls out to other DAOs while
 * it reads.
 */
package database

import app.cheque.ChequeRepository
import cost.CostDateField
import fundacc.FundAccFieldNames
import app.inout.InOutTable
import app.person.balance.PersonDao
import app.withdrawal.WithdrawalTable
import buysell.BuySellRepository
import deposit.DepositRepository
import obnetec.ObneTecRepo
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.ProductDao
import payment.PayReceiveTable
import service.ServiceRepo
import sku.SkuRepo
import tools.Extensions.Companion.getCursorDouble
import tools.Extensions.Companion.getCursorInt
import tools.Extensions.Companion.getCursorLong
import tools.Extensions.Companion.getCursorString

/**
 * Stateless: the object has no fields, so each call opens its own cursor on the shared database
 * and keeps nothing once it returns.
 */
object LedgerQueries {

    /**
     * The while loop copies every row the query returns, so if more than one row matched, the last
     * one would overwrite the earlier values. buySellId is set from the argument, not from the
     * cursor, and only inside the loop, so for an unknown id the result keeps buySellId 0.
     */
    fun loadBuySell(id: Long): BuySell {
        val rr = BuySell()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM buy_sell where buy_sell_id = $id", null)
        while (c.moveToNext()) {
            rr.buySellId = id
            rr.buyerId = c.getCursorLong("buyer_id")
            rr.sellerId = c.getCursorLong("seller_id")
            // The sale total is stored in the amount column and exposed as sellPrice.
            rr.sellPrice = c.getCursorDouble("amount")
            rr.pay = c.getCursorDouble("pay")
            rr.off = c.getCursorDouble("off")
            rr.offPercent = c.getCursorDouble("off_percent")
            // invoiceNumberValue holds the numeric invoice_number column, while invoiceNumber
            // below holds the text of BuySellRepository.infoColumn; they are two separate fields,
            // not two forms of one value.
            rr.invoiceNumberValue = c.getCursorLong("invoice_number")
            rr.invoiceNumber = c.getCursorString(BuySellRepository.infoColumn)
            rr.dateTime = c.getCursorString(BuySellRepository.dateTimeColumn)
            rr.sendStatus = c.getCursorInt("send_status")
            rr.productId = c.getCursorLong("product_id")
        }
        // The cursor is closed only after the loop; the holder keeps plain copies, so it stays
        // usable once the cursor is gone.
        c.close()
        return rr
    }

    /**
     * Holder for one buy_sell row, where 0 and empty text double as "not loaded". loadBuySell
     * never sets dateNumber, so it stays 0 unless a caller fills it.
     */
    class BuySell {
        var buySellId: Long = 0
        var buyerId: Long = 0
        var sellerId: Long = 0
        var sellPrice: Double = 0.0
        var pay: Double = 0.0
        var off: Double = 0.0
        var offPercent: Double = 0.0
        var invoiceNumberValue: Long = 0
        var sendStatus: Int = 0
        var productId: Long = 0
        var invoiceNumber: String = ""
        var dateTime: String = ""
        var dateNumber: Long = 0
    }

    /**
     * LIMIT 1 means at most one row is copied. Unlike loadBuySell, the id is read back from the
     * in_out_id column, so for a missing row it stays 0 rather than echoing the argument.
     */
    fun loadInOut(id: Long): InOut {
        val rr = InOut()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM in_out where in_out_id = $id limit 1", null)
        while (c.moveToNext()) {
            rr.id = c.getCursorLong("in_out_id")
            rr.productId = c.getCursorLong("product_id")
            rr.skuId = c.getCursorLong("sku_id")
            rr.storeId = c.getCursorLong("store_id")
            rr.fromStoreId = c.getCursorLong("from_store_id")
            rr.buySellId = c.getCursorLong("buy_sell_id")
            rr.personId = c.getCursorLong("person_id")
            // belvaRaId is filled from back_buy_sell_id, next to backAttachId from back_attach_id.
            rr.belvaRaId = c.getCursorLong("back_buy_sell_id")
            rr.backAttachId = c.getCursorLong("back_attach_id")
            rr.name = c.getCursorString("name")
            rr.invoiceRowId = c.getCursorInt("invoice_row_id")
            rr.input = c.getCursorDouble("input")
            rr.output = c.getCursorDouble("output")
            rr.fee = c.getCursorDouble("fee")
            rr.price = c.getCursorDouble("price")
            rr.off = c.getCursorDouble("off")
            rr.offPercent = c.getCursorDouble("off_percent")
            rr.tax = c.getCursorDouble("tax")
            rr.unit = c.getCursorString("unit")
            // is_sub, is_finish and no_benefit stay as raw Int values. They are not turned into
            // Booleans the way loadProduct does for is_advanced_product, so any stored value comes
            // through unchanged.
            rr.isSub = c.getCursorInt("is_sub")
            rr.isFinish = c.getCursorInt("is_finish")
            rr.noBenefit = c.getCursorInt("no_benefit")
            rr.invoiceInfo = c.getCursorString("invoice_info")
            rr.info = c.getCursorString(InOutTable.infoColumn)
            rr.dateTime = c.getCursorString(InOutTable.dateTimeColumn)
            rr.expiryDate = c.getCursorString("expiry_date")
            rr.expiryDateType = c.getCursorInt("expiry_date_type")
            rr.serviceId = c.getCursorLong("service_id")
            rr.invoiceInfo = c.getCursorString("invoice_info")
            rr.serviceFixPrice = c.getCursorDouble("service_fix_price")
            // obneTecId comes from the invoice_cost_id column, which is the key loadObneTec
            // queries the invoice_cost table by.
            rr.obneTecId = c.getCursorLong("invoice_cost_id")
            // The update time and insert-by-user column names come from InOutTable constants, so
            // they follow any change made there.
            rr.updateTime = c.getCursorLong(InOutTable.updateTimeColumn)
            rr.insertByUser = c.getCursorString(InOutTable.insertByUserColumn)
        }
        c.close()
        return rr
    }

    // Loads only a subset of the in_out columns
    fun loadInOutDetail(id: Long): InOut {
        // Every field read in the loop must be named in the column string f. Fields left out of
        // it, such as storeId, personId, buySellId, name, fee, tax, off, info and unit, keep their
        // defaults, so a caller must not read 0 or empty text there as stored data.
        val rr = InOut()
        // Builds "in_out_id,from_store_id,...,service_fix_price", with the date-time column name
        // taken from InOutTable; adding a field means adding it both here and in the loop below.
        val f = "in_out_id"+","+"from_store_id"+","+"product_id"+","+"service_id"+","+"sku_id"+","+"back_buy_sell_id"+","+"back_attach_id"+","+"input"+","+"output"+","+"price"+","+"is_sub"+","+"no_benefit"+","+InOutTable.dateTimeColumn+","+"service_fix_price"
        val c = SupermarketApp.database.rawQuery("SELECT $f FROM in_out where in_out_id = $id limit 1", null)
        while (c.moveToNext()) {
            rr.id = c.getCursorLong("in_out_id")
            rr.fromStoreId = c.getCursorLong("from_store_id")
            rr.productId = c.getCursorLong("product_id")
            rr.serviceId = c.getCursorLong("service_id")
            rr.skuId = c.getCursorLong("sku_id")
            rr.belvaRaId = c.getCursorLong("back_buy_sell_id")
            rr.backAttachId = c.getCursorLong("back_attach_id")
            rr.input = c.getCursorDouble("input")
            rr.output = c.getCursorDouble("output")
            rr.price = c.getCursorDouble("price")
            rr.isSub = c.getCursorInt("is_sub")
            rr.noBenefit = c.getCursorInt("no_benefit")
            rr.dateTime = c.getCursorString(InOutTable.dateTimeColumn)
            rr.serviceFixPrice = c.getCursorDouble("service_fix_price")
        }
        c.close()
        return rr
    }

    /**
     * Holder for one in_out row. loadInOut fills every field read from the row, while
     * loadInOutDetail fills only its column subset; expiryDateText is not set by either.
     */
    class InOut {
        var id: Long = 0
        var productId: Long = 0
        var skuId: Long = 0
        var storeId: Long = 0
        var fromStoreId: Long = 0
        var buySellId: Long = 0
        var personId: Long = 0
        var belvaRaId: Long = 0
        var backAttachId: Long = 0
        var name: String = ""
        var invoiceRowId: Int = 0
        var input: Double = 0.0
        var output: Double = 0.0
        var fee: Double = 0.0
        var price: Double = 0.0
        var off: Double = 0.0
        var offPercent: Double = 0.0
        var unit: String = ""
        var tax: Double = 0.0
        var isSub: Int = 0
        var isFinish: Int = 0
        var noBenefit: Int = 0
        var invoiceInfo: String = ""
        var info: String = ""
        var dateTime: String = ""
        var expiryDate: String = ""
        var expiryDateType: Int = 0
        // The expiry date as shown (formatted for the convertible date type), set by ProductDao.getExpiryList
        var expiryDateText: String = ""
        var serviceId: Long = 0
        var serviceFixPrice: Double = 0.0
        var obneTecId: Long = 0
        var updateTime: Long = 0
        var insertByUser: String = ""
    }

    /**
     * Same pattern as loadBuySell: there is no LIMIT, so the last matching row wins, but the id is
     * read from cheque_id and stays 0 when nothing matches.
     */
    fun loadCheque(id: Long): Cheque {
        val rr = Cheque()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM cheque where cheque_id = $id", null)
        while (c.moveToNext()) {
            rr.id = c.getCursorLong("cheque_id")
            rr.fundAccId = c.getCursorLong("fund_acc_id")
            rr.buySellId = c.getCursorLong("buy_sell_id")
            // chequeNumberText is taken from the cheque_number column as text.
            rr.chequeNumberText = c.getCursorString("cheque_number")
            rr.name = c.getCursorString("name")
            rr.bankName = c.getCursorString("bank_name")
            rr.payerId = c.getCursorLong("payer_id")
            rr.receiverId = c.getCursorLong("receiver_id")
            rr.transferToId = c.getCursorLong("transfer_to_id")
            rr.payFor = c.getCursorString("pay_for")
            rr.amount = c.getCursorDouble("amount")
            rr.transferDateTime = c.getCursorString("transfer_date_time")
            rr.chequeNumber = c.getCursorString("due_date")
            // is_passed stays as the raw stored Int, not converted to a Boolean.
            rr.isPassed = c.getCursorInt("is_passed")
            rr.info = c.getCursorString(ChequeRepository.infoColumn)
            rr.dateTime = c.getCursorString(ChequeRepository.dateTimeColumn)
            rr.updateTime = c.getCursorLong(ProductDao.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holder for one cheque row; every field keeps its 0 or empty default when loadCheque finds no
     * row.
     */
    class Cheque {
        var id : Long=0
        var fundAccId : Long=0
        var buySellId : Long=0
        var chequeNumberText : String=""
        var name : String=""
        var bankName : String=""
        var payerId : Long=0
        var receiverId : Long=0
        var transferToId : Long=0
        var payFor : String=""
        var amount : Double=0.0
        var transferDateTime : String=""
        var chequeNumber : String=""
        var isPassed : Int=0
        var info : String=""
        var dateTime : String=""
        var updateTime : Long=0
    }

    /**
     * Besides the sku query, each matching row triggers two more lookups, SkuRepo.getProductId and
     * ProductDao.getUnit. productId must be assigned before productLabel, because getUnit is keyed
     * by it.
     */
    fun loadSku(id: Long): Sku {
        val rr = Sku()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM sku where sku_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            // The product id is fetched through SkuRepo by the sku id rather than read from this
            // cursor.
            rr.productId = SkuRepo.getProductId(id)
            rr.name = c.getCursorString("name")
            rr.skuCode = c.getCursorString("sku_code")
            rr.buyPrice = c.getCursorDouble("buy_price")
            rr.sellPrice = c.getCursorDouble("sell_price")
            rr.attributes = c.getCursorString("attributes")
            rr.barCode = c.getCursorString("bar_code")
            rr.weight = c.getCursorDouble("weight")
            rr.height = c.getCursorDouble("height")
            rr.width = c.getCursorDouble("width")
            rr.length = c.getCursorDouble("length")
            rr.isOnline = c.getCursorInt("is_online")
            rr.onlineOff = c.getCursorDouble("online_off")
            rr.info = c.getCursorString(SkuRepo.infoColumn)
            rr.invoiceInfo = c.getCursorString("invoice_info")
            rr.minInventory = c.getCursorDouble("min_inventory")
            rr.minExpire = c.getCursorInt("min_expire")
            // productLabel is the product's unit text as returned by ProductDao.getUnit, not a
            // column of the sku row.
            rr.productLabel = ProductDao.getUnit(rr.productId)
            rr.removeFlag = c.getCursorInt(SkuRepo.removeColumn)
            rr.updateTime = c.getCursorLong(SkuRepo.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holder for one sku row. loadSku does not set profit, so it stays 0.0 unless a caller
     * computes and assigns it.
     */
    class Sku {
        var id : Long=0
        var productId : Long=0 // for SkuRepo.getProductId
        var name : String=""
        var skuCode : String=""
        var productLabel : String=""
        var attributes : String=""
        var buyPrice : Double=0.0
        var sellPrice : Double=0.0
        var profit : Double=0.0
        var info : String=""
        var weight : Double=0.0
        var height : Double=0.0
        var width : Double=0.0
        var length : Double=0.0
        var isOnline : Int=0
        var onlineOff : Double=0.0
        var invoiceInfo : String=""
        var barCode : String=""
        var minInventory : Double=0.0
        var minExpire : Int=0
        var removeFlag : Int=0
        var updateTime : Long=0
    }

    /**
     * The table and key are spelled pay_recive here, and the same spelling is used for the
     * pay_recive_id columns read by loadDeposit and loadWithdrawal, so it must match the schema
     * exactly.
     */
    fun loadPayReceive(id: Long): PayReceive {
        val rr = PayReceive()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM pay_recive where pay_recive_id = $id", null)
        while (c.moveToNext()) {
            rr.id = c.getCursorLong("pay_recive_id")
            rr.buySellId = c.getCursorLong("buy_sell_id")
            rr.fundAccId = c.getCursorLong("fund_acc_id")
            rr.payerId = c.getCursorLong("payer_id")
            rr.receiverId = c.getCursorLong("receiver_id")
            rr.amount = c.getCursorDouble("amount")
            rr.off = c.getCursorDouble("off")
            rr.method = c.getCursorString("method")
            rr.info = c.getCursorString(PayReceiveTable.infoColumn)
            rr.dateTime = c.getCursorString(PayReceiveTable.dateTimeColumn)
            // is_marketer stays as the raw stored Int.
            rr.isMarketer = c.getCursorInt("is_marketer")
            rr.updateTime = c.getCursorLong(ProductDao.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holder for one pay_recive row. dateNumber is not set by loadPayReceive. type is worked out
     * from payerId on every read rather than stored, so it follows any later change to payerId.
     */
    class PayReceive {
        var id : Long=0
        var buySellId : Long=0
        var fundAccId : Long=0
        var payerId : Long=0
        var receiverId : Long=0
        var amount : Double=0.0
        var off : Double=0.0
        var method : String=""
        var info : String=""
        var dateTime : String=""
        var isMarketer : Int=0
        var updateTime : Long=0
        var dateNumber : Long=0
        // PAY_TYPE when the shop itself pays (any other value is a receipt)
        val type : Int get() = if (payerId == app.media.Constants.SELF_PERSON_ID) app.media.Constants.PAY_TYPE else 0
    }

    /**
     * Unlike the other loaders, this one uses moveToFirst together with LIMIT 1, so it reads only
     * the first row and needs an if instead of a loop. The id is set from the argument only when a
     * row is found.
     */
    fun loadPerson(id: Long): Person {
        val rr = Person()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM person where person_id = $id LIMIT 1", null)
        if (c.moveToFirst()) {
            rr.id = id
            rr.name = c.getCursorString("name")
            rr.personGroup = c.getCursorString("person_group")
            rr.address = c.getCursorString("address")
            rr.phone = c.getCursorString("phone")
            rr.info = c.getCursorString(PersonDao.infoColumn)
            rr.location = c.getCursorString("location")
            rr.birthday = c.getCursorString("birthday")
            rr.codeEghtesadi = c.getCursorString("code_eghtesadi")
            rr.postalCode = c.getCursorString("postal_code")
            rr.codeShenaseMeli = c.getCursorString("code_shenase_meli")
            // The totals buy, pay, sell, receive and the two back-from amounts are copied as
            // stored; no balance is derived from them here, unlike in loadFundAccount.
            rr.buy = c.getCursorDouble("buy")
            rr.pay = c.getCursorDouble("pay")
            rr.sell = c.getCursorDouble("sell")
            rr.receive = c.getCursorDouble("receive")
            rr.backFromSell = c.getCursorDouble("back_from_sell")
            rr.backFromBuy = c.getCursorDouble("back_from_buy")
            // removeFlag is read through the PersonDao column constant and kept as the raw Int.
            rr.removeFlag = c.getCursorInt(PersonDao.removeColumn)
            rr.updateTime = c.getCursorLong(ProductDao.updateTimeColumn)
            rr.insertByUser = c.getCursorString(PersonDao.insertByUserColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holder for one person row. loadPerson does not set selfBuy or selfPay, so they stay 0.0
     * unless a caller assigns them.
     */
    class Person {
        var id : Long=0
        var name : String=""
        var personGroup : String=""
        var sell : Double=0.0
        var buy : Double=0.0
        var pay : Double=0.0
        var receive : Double=0.0
        var backFromBuy : Double=0.0
        var backFromSell : Double=0.0
        var phone : String=""
        var address : String=""
        var postalCode : String=""
        var info : String=""
        var birthday : String=""
        var codeShenaseMeli : String=""
        var codeEghtesadi : String=""
        var location : String=""
        var removeFlag : Int=0
        var updateTime : Long=0
        var insertByUser : String=""
        var selfBuy : Double=0.0
        var selfPay : Double=0.0
    }

    /**
     * Same copy loop, with the id set from the argument. payReceiveId and chequeId are read from
     * the same key column names that loadPayReceive and loadCheque query by.
     */
    fun loadDeposit(id: Long): Deposit {
        val rr = Deposit()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM deposit WHERE deposit_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            rr.fundAccId = c.getCursorLong("fund_acc_id")
            rr.price = c.getCursorDouble("price")
            rr.personId = c.getCursorLong("person_id")
            rr.payReceiveId = c.getCursorLong("pay_recive_id")
            rr.chequeId = c.getCursorLong("cheque_id")
            rr.info = c.getCursorString(DepositRepository.infoColumn)
            rr.dateTime = c.getCursorString(DepositRepository.dateTimeColumn)
            // sendToServer is read through the DepositRepository constant and kept as the raw Int
            // flag.
            rr.sendToServer = c.getCursorInt(DepositRepository.sendToServerColumn)
            rr.updateTime = c.getCursorLong(DepositRepository.updateTimeColumn)
        }
        c.close()
        return rr
    }

    class Deposit {
        var id : Long=0
        var fundAccId : Long=0
        var price : Double=0.0
        var personId : Long=0
        var payReceiveId : Long=0
        var chequeId : Long=0
        var info : String=""
        var dateTime : String=""
        var sendToServer : Int=0
        var updateTime : Long=0
    }

    /**
     * Copies the same columns as loadDeposit, plus cost_id, which is the key column loadCost
     * queries by. Its other column constants come from WithdrawalTable.
     */
    fun loadWithdrawal(id: Long): Withdrawal {
        val rr = Withdrawal()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM withdrawal WHERE withdrawal_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            rr.fundAccId = c.getCursorLong("fund_acc_id")
            rr.price = c.getCursorDouble("price")
            rr.personId = c.getCursorLong("person_id")
            rr.payReceiveId = c.getCursorLong("pay_recive_id")
            rr.chequeId = c.getCursorLong("cheque_id")
            rr.costId = c.getCursorLong("cost_id")
            rr.info = c.getCursorString(WithdrawalTable.infoColumn)
            rr.dateTime = c.getCursorString(WithdrawalTable.dateTimeColumn)
            rr.sendToServer = c.getCursorInt(WithdrawalTable.sendToServerColumn)
            rr.updateTime = c.getCursorLong(WithdrawalTable.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holder for one withdrawal row; costId stays 0 whenever the stored cost_id is 0 or no row
     * matched.
     */
    class Withdrawal {
        var id : Long=0
        var fundAccId : Long=0
        var price : Double=0.0
        var personId : Long=0
        var payReceiveId : Long=0
        var chequeId : Long=0
        var costId : Long=0
        var info : String=""
        var dateTime : String=""
        var sendToServer : Int=0
        var updateTime : Long=0
    }

    /**
     * from_date and to_date are copied as text with no parsing or range check, so an empty or
     * reversed period passes through unchanged.
     */
    fun loadCost(id: Long): Cost {
        val rr = Cost()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM cost WHERE cost_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            rr.costGroupId = c.getCursorLong("cost_group_id")
            rr.name = c.getCursorString("name")
            rr.price = c.getCursorDouble("price")
            rr.fromDate = c.getCursorString("from_date")
            rr.toDate = c.getCursorString("to_date")
            rr.payFromId = c.getCursorLong("pay_from_id")
            rr.info = c.getCursorString(CostDateField.infoColumn)
            rr.dateTime = c.getCursorString(CostDateField.dateTimeColumn)
            rr.sendToServer = c.getCursorInt(CostDateField.sendToServerColumn)
            rr.updateTime = c.getCursorLong(ProductDao.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holder for one cost row; the period is kept as the two raw date strings fromDate and toDate.
     */
    class Cost {
        var id : Long=0
        var costGroupId : Long=0
        var name : String=""
        var price : Double=0.0
        var fromDate : String=""
        var toDate : String=""
        var payFromId : Long=0
        var info : String=""
        var dateTime : String=""
        var sendToServer : Int=0
        var updateTime : Long=0
    }

    /**
     * Reads the invoice_cost table, keyed by invoice_cost_id, into an ObneTec; InOut.obneTecId
     * holds ids of this same column.
     */
    fun loadObneTec(id: Long): ObneTec {
        val rr = ObneTec()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM invoice_cost where invoice_cost_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            rr.name = c.getCursorString("name")
            rr.unit = c.getCursorString("unit")
            rr.price = c.getCursorDouble("price")
            rr.info = c.getCursorString(ObneTecRepo.infoColumn)
            rr.invoiceInfo = c.getCursorString("invoice_info")
            rr.updateTime = c.getCursorLong(ProductDao.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holder for one invoice_cost row, laid out like Service2 but without a fixed price.
     */
    class ObneTec {
        var id : Long=0
        var name : String=""
        var unit : String=""
        var price : Double=0.0
        var info : String=""
        var invoiceInfo : String=""
        var updateTime : Long=0
    }

    /**
     * No loader in this object fills Summary. Its fields are plain vars with zero defaults, and
     * nothing here keeps remaining consistent with total, paid and discount.
     */
    class Summary {
        var id : Long=0
        var groupId : Long=0
        var total : Double=0.0
        var paid : Double=0.0
        var discount : Double=0.0
        var remaining : Double=0.0
        var input : Double=0.0
        var output : Double=0.0
    }

    /**
     * Like Summary, Note is not filled by any loader here, and all its fields default to 0 or
     * empty text.
     */
    class Note {
        var noteId : Long=0
        var text : String=""
        var subtitle : String=""
        var title : String=""
        var tag : String=""
        var marketerId : Long=0
        var username : String=""
        var name : String=""
        var phone : String=""
        var info : String=""
    }

    /**
     * Follows the same loop, with the id from the argument, and then derives balance from the two
     * stored totals.
     */
    fun loadFundAccount(id: Long): FundAccount {
        val rr = FundAccount()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM fund_acc WHERE fund_acc_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            // type is kept as the stored Int, with no mapping to named kinds in this code.
            rr.type = c.getCursorInt("type")
            rr.bankId = c.getCursorLong("bank_id")
            rr.name = c.getCursorString("name")
            rr.ownerName = c.getCursorString("owner_name")
            rr.accountNumber = c.getCursorString("account_number")
            rr.cardNumber = c.getCursorString("card_number")
            rr.shabaNumber = c.getCursorString("shaba_number")
            rr.bankBranch = c.getCursorString("bank_branch")
            rr.deposit = c.getCursorDouble("deposit")
            rr.withdrawal = c.getCursorDouble("withdrawal")
            // Computed once, at load time: for example, deposit 500.0 and withdrawal 120.0 give
            // 380.0. Double subtraction can leave tiny rounding residues on amounts with
            // fractions.
            rr.balance = rr.deposit - rr.withdrawal
            rr.info = c.getCursorString(FundAccFieldNames.infoColumn)
            rr.sendToServer = c.getCursorInt(FundAccFieldNames.sendToServerColumn)
            rr.updateTime = c.getCursorLong(FundAccFieldNames.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * balance is a stored var, not a getter, so if deposit or withdrawal is changed on the holder
     * after loading, balance no longer equals their difference.
     */
    class FundAccount {
        var id : Long=0
        var type : Int=0
        var bankId : Long=0
        var name : String=""
        var ownerName : String=""
        var accountNumber : String=""
        var cardNumber : String=""
        var shabaNumber : String=""
        var bankBranch : String=""
        var deposit : Double=0.0
        var withdrawal : Double=0.0
        var balance : Double=0.0
        var info : String=""
        var sendToServer : Int=0
        var updateTime : Long=0
    }

    /**
     * Reads one service row into a Service2 holder, with the id from the argument and the update
     * time column named through ProductDao.
     */
    fun loadService(id: Long): Service2 {
        val rr = Service2()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM service where service_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            rr.name = c.getCursorString("name")
            rr.unit = c.getCursorString("unit")
            rr.price = c.getCursorDouble("price")
            // fix_price and price are separate columns read into separate fields; neither is
            // derived from the other.
            rr.fixPrice = c.getCursorDouble("fix_price")
            rr.info = c.getCursorString(ServiceRepo.infoColumn)
            rr.invoiceInfo = c.getCursorString("invoice_info")
            rr.updateTime = c.getCursorLong(ProductDao.updateTimeColumn)
        }
        c.close()
        return rr
    }

    class Service2 {
        var id : Long=0
        var name : String=""
        var unit : String=""
        var fixPrice : Double=0.0
        var price : Double=0.0
        var info : String=""
        var invoiceInfo : String=""
        var updateTime : Long=0
    }

    /**
     * Copies one product row with the usual loop; only is_advanced_product is converted, and every
     * other column keeps its stored type.
     */
    fun loadProduct(id: Long): Product {
        val rr = Product()
        val c = SupermarketApp.database.rawQuery("SELECT * FROM product where product_id = $id", null)
        while (c.moveToNext()) {
            rr.id = id
            rr.name = c.getCursorString("name")
            rr.productCode = c.getCursorString("product_code")
            // Only a stored 1 gives true; 0, 2 or any other value gives false.
            rr.isAdvanced = c.getCursorInt("is_advanced_product") == 1
            rr.mainGroup = c.getCursorLong("main_group")
            rr.subGroup = c.getCursorLong("sub_group")
            rr.unit = c.getCursorString("unit")
            rr.unitSub = c.getCursorString("unit_sub")
            rr.buyPrice = c.getCursorDouble("buy_price")
            rr.sellPrice = c.getCursorDouble("sell_price")
            rr.sellPrice2 = c.getCursorDouble("sell_price2")
            rr.buyPriceSub = c.getCursorDouble("buy_price_sub")
            rr.sellPriceSub = c.getCursorDouble("sell_price_sub")
            rr.sellPriceSub2 = c.getCursorDouble("sell_price_sub2")
            rr.weight = c.getCursorDouble("weight")
            rr.height = c.getCursorDouble("height")
            rr.width = c.getCursorDouble("width")
            rr.length = c.getCursorDouble("length")
            rr.isOnline = c.getCursorInt("is_online")
            rr.onlineOff = c.getCursorDouble("online_off")
            rr.onlineInfo = c.getCursorString("online_info")
            rr.onlineKeyValue = c.getCursorString("online_key_value")
            rr.tax = c.getCursorDouble("tax")
            // zarib is copied as stored, and no price here is computed from it.
            rr.zarib = c.getCursorDouble("zarib")
            rr.tags = c.getCursorString("tags")
            rr.info = c.getCursorString(ProductDao.infoColumn)
            rr.barCode = c.getCursorString("bar_code")
            rr.invoiceInfo = c.getCursorString("invoice_info")
            rr.minExpire = c.getCursorInt("min_expire")
            rr.minInventory = c.getCursorDouble("min_inventory")
            rr.removeFlag = c.getCursorInt(ProductDao.removeColumn)
            rr.updateTime = c.getCursorLong(ProductDao.updateTimeColumn)
        }
        c.close()
        return rr
    }

    /**
     * Holds the main-unit prices and the sub-unit prices (buyPriceSub, sellPriceSub,
     * sellPriceSub2) side by side; loadProduct fills each from its own column and derives none of
     * them from the others.
     */
    class Product {
        var id : Long=0
        var productCode : String=""
        var name : String=""
        var isAdvanced : Boolean=false
        var mainGroup : Long=0
        var subGroup : Long=0
        var tags : String=""
        var unit : String=""
        var unitSub : String=""
        var buyPrice : Double=0.0
        var zarib : Double=0.0
        var tax : Double=0.0
        var sellPrice : Double=0.0
        var sellPrice2 : Double=0.0
        var buyPriceSub : Double=0.0
        var sellPriceSub : Double=0.0
        var sellPriceSub2 : Double=0.0
        var info : String=""
        var weight : Double=0.0
        var height : Double=0.0
        var width : Double=0.0
        var length : Double=0.0
        var isOnline : Int=0
        var onlineOff : Double=0.0
        var onlineInfo : String=""
        var onlineKeyValue : String=""
        var invoiceInfo : String=""
        private val extras : ArrayList<Any> = ArrayList()
        var barCode : String=""
        var minExpire : Int=0
        var minInventory : Double=0.0
        var removeFlag : Int=0
        var updateTime : Long=0
    }
}
