/*
 * Stores a marketer's per-action permission levels as integers in PremiumManager.prefs, keyed by
 * the string constants below, and decides whether an action on a record is denied. loadPermissions
 * first writes 0 to the admin key and every add, view and edit key, then copies each one from a
 * JSON object. getPermissionLevel reads the levels back. isDenied combines the account type, the
 * admin flag, the stored level and, for view and edit keys, an ownership lookup through
 * TableSchema. The preferences are the only shared state, so the per-key answers reflect whatever
 * loadPermissions or setPermissionLevel last wrote; a key never written reads as 0 and is denied.
 */
package app.marketer

import app.person.balance.PersonDao
import database.TableSchema
import org.json.JSONObject
import app.account.AccountManager
import premium.PremiumManager
import tools.Extensions

/**
 * Holds no level values in fields; every read and write of a level goes through
 * PremiumManager.prefs, so all callers see the same stored levels.
 */
object PermissionManager {
    /**
     * Returns the object itself, so PermissionManager.instance.isDenied(...) and
     * PermissionManager.isDenied(...) reach the same state.
     */
    val instance get() = this

    private var _FULL_LEVEL = 1
    /**
     * Returned by getPermissionLevel for non-marketers and for admin marketers, and isDenied
     * answers false on it. A stored value of 2 therefore allows any key without an ownership
     * lookup.
     */
    var _DENIED_LEVEL = 2
        private set
    /**
     * Holds 1. In isDenied a stored 1 is neither 0 nor _DENIED_LEVEL, so it goes on to the
     * add-group check and, for view and edit keys, to the ownership lookup.
     */
    var _GRANTED_LEVEL = 1
        private set
    var _BLOCKED_LEVEL = 2
        private set
    private var _PARTIAL_LEVEL = 1


    /**
     * _VIEW_LEVEL, _EDIT_LEVEL and _ADD_LEVEL all hold 0, the values resetPermissions writes.
     * Since isDenied denies 0 outright, after a reset a non-admin marketer is denied every add,
     * view and edit key until a nonzero level is stored.
     */
    var _VIEW_LEVEL = 0
        private set
    var _EDIT_LEVEL = 0
        private set
    var _ADD_LEVEL = 0
        private set

    /**
     * Key of the admin flag, both in the preferences and in the JSON read by loadPermissions.
     * isAdmin treats only a stored 1 as admin.
     */
    var _ADMIN_PERMISSION = "admin"

        private set
    /**
     * Each key string serves both as the preference key and as the JSON field name in
     * loadPermissions. Changing a value changes both, and levels stored earlier stay under the old
     * key.
     */
    var _ADD_PERSON_PERMISSION = "add_person"
        private set
    var _ADD_SELL_PERMISSION = "add_sell"
        private set
    var _ADD_BUY_PERMISSION = "add_buy"
        private set
    var _ADD_RECIVE_PERMISSION = "add_recive"
        private set
    var _ADD_PAY_PERMISSION = "add_pay"
        private set
    var _ADD_CHEQUE_PERMISSION = "add_cheque"
        private set
    var _ADD_PRODUCT_PERMISSION = "add_product"
        private set
    var _ADD_INPUT_PERMISSION = "add_input"
        private set
    var _ADD_OUTPUT_PERMISSION = "add_output"
        private set
    var _ADD_STORE_PERMISSION = "add_store"
        private set
    var _ADD_SERVICE_PERMISSION = "add_service"
        private set
    var _ADD_FUND_PERMISSION = "add_fund"
        private set
    var _ADD_ACC_PERMISSION = "add_acc"
        private set
    var _ADD_DEPOSIT_PERMISSION = "add_deposit"
        private set
    var _ADD_WITHDRAWAL_PERMISSION = "add_withdrawal"
        private set
    var _ADD_COST_PERMISSION = "add_cost"
        private set
    var _ADD_BACK_SELL_PERMISSION = "add_back_sell"
        private set
    var _ADD_BACK_BUY_PERMISSION = "add_back_buy"
        private set
    var _ADD_ORDER_PERMISSION = "add_order"
        private set

    /**
     * In isDenied each view key, except view_report_part, maps to a table for the ownership
     * lookup. Several keys share a table: view_sell and view_buy both use buy_sell, and
     * view_recive and view_pay both use pay_recive.
     */
    var _VIEW_PERSON_PERMISSION = "view_person"
        private set
    var _VIEW_SELL_PERMISSION = "view_sell"
        private set
    var _VIEW_BUY_PERMISSION = "view_buy"
        private set
    var _VIEW_RECIVE_PERMISSION = "view_recive"
        private set
    var _VIEW_PAY_PERMISSION = "view_pay"
        private set
    var _VIEW_CHEQUE_PERMISSION = "view_cheque"
        private set
    var _VIEW_PRODUCT_PERMISSION = "view_product"
        private set
    var _VIEW_BUY_PRICE_PERMISSION = "view_buy_price"
        private set
    var _VIEW_INVENTORY_PERMISSION = "view_inventory"
        private set
    var _VIEW_INPUT_PERMISSION = "view_input"
        private set
    var _VIEW_OUTPUT_PERMISSION = "view_output"
        private set
    var _VIEW_STORE_PERMISSION = "view_store"
        private set
    var _VIEW_SERVICE_PERMISSION = "view_service"
        private set
    var _VIEW_FUND_PERMISSION = "view_fund"
        private set
    var _VIEW_ACC_PERMISSION = "view_acc"
        private set
    var _VIEW_DEPOSIT_PERMISSION = "view_deposit"
        private set
    var _VIEW_WITHDRAWAL_PERMISSION = "view_withdrawal"
        private set
    var _VIEW_COST_PERMISSION = "view_cost"
        private set
    var _VIEW_BACK_SELL_PERMISSION = "view_back_sell"
        private set
    var _VIEW_BACK_BUY_PERMISSION = "view_back_buy"
        private set
    var _VIEW_ORDER_PERMISSION = "view_order"
        private set
    /**
     * Has no table in isDenied. At a level other than 0 it is allowed with the add keys, without
     * any lookup.
     */
    var _VIEW_REPORT_PART_PERMISSION = "view_report_part"
        private set


    /**
     * isDenied maps each edit key to the same table as its view counterpart, so a view key and its
     * edit key differ only in their stored level.
     */
    var _EDIT_PERSON_PERMISSION = "edit_person"
        private set
    var _EDIT_SELL_PERMISSION = "edit_sell"
        private set
    var _EDIT_BUY_PERMISSION = "edit_buy"
        private set
    var _EDIT_RECIVE_PERMISSION = "edit_recive"
        private set
    var _EDIT_PAY_PERMISSION = "edit_pay"
        private set
    var _EDIT_CHEQUE_PERMISSION = "edit_cheque"
        private set
    var _EDIT_PRODUCT_PERMISSION = "edit_product"
        private set
    var _EDIT_INPUT_PERMISSION = "edit_input"
        private set
    var _EDIT_OUTPUT_PERMISSION = "edit_output"
        private set
    var _EDIT_STORE_PERMISSION = "edit_store"
        private set
    var _EDIT_SERVICE_PERMISSION = "edit_service"
        private set
    var _EDIT_FUND_PERMISSION = "edit_fund"
        private set
    var _EDIT_ACC_PERMISSION = "edit_acc"
        private set
    var _EDIT_DEPOSIT_PERMISSION = "edit_deposit"
        private set
    var _EDIT_WITHDRAWAL_PERMISSION = "edit_withdrawal"
        private set
    var _EDIT_COST_PERMISSION = "edit_cost"
        private set
    var _EDIT_BACK_SELL_PERMISSION = "edit_back_sell"
        private set
    var _EDIT_BACK_BUY_PERMISSION = "edit_back_buy"
        private set
    var _EDIT_ORDER_PERMISSION = "edit_order"
        private set


    /**
     * Returns true for any account that is not a marketer. For a marketer it returns true only
     * when the admin key holds exactly 1; a missing key reads as 0. Example: a stored admin value
     * of 2 gives false.
     */
    fun isAdmin(): Boolean {
        return !AccountManager.isMarketer() || PremiumManager.prefs.getInt(_ADMIN_PERMISSION, 0) == 1
    }


    /**
     * Looks up a value through TableSchema for the given table name, the record's insert-by-user column and the
     * given id. The result is only compared as a string in isDenied and is not run here.
     */
    fun buildTableQuery(tableName: String, id: Long): String {
        // Builds a new TableSchema on each call, so each isDenied check on a view or edit key does
        // one lookup by table, column and id.
        return TableSchema().getStringValue(tableName, PersonDao.insertByUserColumn, id)
    }

    /**
     * Writes one int per call with its own edit and apply. resetPermissions and loadPermissions
     * call it once per key. The nullable key is passed on as it stands.
     */
    fun setPermissionLevel(permission: String?, level: Int) {
        PremiumManager.prefs.edit().putInt(permission, level).apply()
    }


    /**
     * Resolves in order: a non-marketer gets _DENIED_LEVEL, an admin marketer gets _DENIED_LEVEL
     * for every key including the admin key, and any other marketer gets the stored value.
     * Example: a marketer with admin 0 and view_cost 1 gets 1 for view_cost.
     */
    fun getPermissionLevel(permission: String?): Int {
        if (!AccountManager.isMarketer())
            return _DENIED_LEVEL
        // Non-marketers have already returned above, so this branch is reached only when the
        // stored admin flag is 1.
        if (isAdmin())
            return _DENIED_LEVEL

        // Reads 0 for a key that was never written, the same value resetPermissions writes.
        return PremiumManager.prefs.getInt(permission, 0)
    }


    /**
     * Clears the admin flag and writes the add, view and edit defaults (all 0) for every
     * permission key. A new permission constant must be added here, in loadPermissions and in the
     * isDenied branches, or it keeps whatever value was last stored.
     */
    fun resetPermissions() {

        // The admin flag is cleared first. After a reset, getPermissionLevel returns the stored
        // values for a marketer instead of _DENIED_LEVEL.
        setPermissionLevel(_ADMIN_PERMISSION, 0)

        // Add keys go back to _ADD_LEVEL, which is 0, so isDenied denies each of them until
        // loadPermissions stores a nonzero level.
        setPermissionLevel(_ADD_PERSON_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_SELL_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_BUY_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_RECIVE_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_PAY_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_CHEQUE_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_PRODUCT_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_INPUT_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_OUTPUT_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_STORE_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_SERVICE_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_FUND_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_ACC_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_DEPOSIT_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_WITHDRAWAL_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_COST_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_BACK_SELL_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_BACK_BUY_PERMISSION, _ADD_LEVEL)
        setPermissionLevel(_ADD_ORDER_PERMISSION, _ADD_LEVEL)

        // The view group also resets view_report_part, though isDenied handles that key with the
        // add keys.
        setPermissionLevel(_VIEW_PERSON_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_SELL_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_BUY_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_RECIVE_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_PAY_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_CHEQUE_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_PRODUCT_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_BUY_PRICE_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_INVENTORY_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_INPUT_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_OUTPUT_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_STORE_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_SERVICE_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_FUND_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_ACC_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_DEPOSIT_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_WITHDRAWAL_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_COST_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_REPORT_PART_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_BACK_SELL_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_BACK_BUY_PERMISSION, _VIEW_LEVEL)
        setPermissionLevel(_VIEW_ORDER_PERMISSION, _VIEW_LEVEL)

        // Edit keys go back to _EDIT_LEVEL, which is 0. This closes off the ownership path for
        // edits as well, since a 0 level is denied before any lookup.
        setPermissionLevel(_EDIT_PERSON_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_SELL_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_BUY_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_RECIVE_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_PAY_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_CHEQUE_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_PRODUCT_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_INPUT_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_OUTPUT_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_STORE_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_SERVICE_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_FUND_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_ACC_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_DEPOSIT_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_WITHDRAWAL_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_COST_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_BACK_SELL_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_BACK_BUY_PERMISSION, _EDIT_LEVEL)
        setPermissionLevel(_EDIT_ORDER_PERMISSION, _EDIT_LEVEL)

    }


    /**
     * Tells from the stored level of one permission whether a marketer is denied it on a record.
     * Non-marketers, admins and _DENIED_LEVEL are never denied, level 0 is. Any other level goes
     * on to the per-permission checks below.
     */
    fun isDenied(access: String, userId: Long): Boolean {
        // Non-marketer accounts are allowed before any preference is read.
        if (!AccountManager.isMarketer())
            return false
        if (getPermissionLevel(_ADMIN_PERMISSION) == 1)
            return false
        // For a marketer whose admin key holds 1, getPermissionLevel returns _DENIED_LEVEL here
        // whatever the key, so the next check returns false. This is how admins pass every key.
        val accessType: Int = getPermissionLevel(access)
        // A stored 2 allows the key on any record. Example: view_sell stored as 2 lets the
        // marketer view records whose insert-by-user value belongs to another user.
        if (accessType == _DENIED_LEVEL)
            return false
        // Level 0 is both the reset value and the prefs default for an absent key. So a permission
        // that was never loaded is denied.
        if (accessType == 0)
            return true

        // At a level other than 0 or _DENIED_LEVEL, every add permission and view_report_part are
        // allowed without any table lookup. view_report_part sits in this group, not with the view
        // permissions below.
        if (access == _ADD_PERSON_PERMISSION ||
            access == _ADD_SELL_PERMISSION ||
            access == _ADD_BUY_PERMISSION ||
            access == _ADD_RECIVE_PERMISSION ||
            access == _VIEW_REPORT_PART_PERMISSION ||
            access == _ADD_PAY_PERMISSION ||
            access == _ADD_CHEQUE_PERMISSION ||
            access == _ADD_PRODUCT_PERMISSION ||
            access == _ADD_INPUT_PERMISSION ||
            access == _ADD_OUTPUT_PERMISSION ||
            access == _ADD_STORE_PERMISSION ||
            access == _ADD_SERVICE_PERMISSION ||
            access == _ADD_FUND_PERMISSION ||
            access == _ADD_ACC_PERMISSION ||
            access == _ADD_DEPOSIT_PERMISSION ||
            access == _ADD_WITHDRAWAL_PERMISSION ||
            access == _ADD_COST_PERMISSION ||
            access == _ADD_BACK_BUY_PERMISSION ||
            access == _ADD_BACK_SELL_PERMISSION ||
            access == _ADD_ORDER_PERMISSION
        )
            return false
        else {
            // Starts empty and is filled only by the matching branch below. An access string that
            // matches none of the view or edit keys reaches the final comparison with this initial
            // value.
            var query = ""

            // Each branch chooses the table whose insert-by-user column is read, with userId
            // passed on as the lookup id. Example: view_sell stored as 1 with userId 42 reads
            // buy_sell for id 42. The result is allowed only when the value read equals the
            // account's user name.
            if (access == _VIEW_PERSON_PERMISSION)
                query = buildTableQuery("person", userId)
            else if (access == _VIEW_SELL_PERMISSION)
                query = buildTableQuery("buy_sell", userId)
            else if (access == _VIEW_BUY_PERMISSION)
                query = buildTableQuery("buy_sell", userId)
            else if (access == _VIEW_RECIVE_PERMISSION)
                query = buildTableQuery("pay_recive", userId)
            else if (access == _VIEW_PAY_PERMISSION)
                query = buildTableQuery("pay_recive", userId)
            else if (access == _VIEW_CHEQUE_PERMISSION)
                query = buildTableQuery("cheque", userId)
            else if (access == _VIEW_PRODUCT_PERMISSION)
                query = buildTableQuery("product", userId)
            else if (access == _VIEW_BUY_PRICE_PERMISSION)
                // view_buy_price and view_inventory read the product table, as view_product does,
                // so all three decide ownership on the same product record.
                query = buildTableQuery("product", userId)
            else if (access == _VIEW_INVENTORY_PERMISSION)
                query = buildTableQuery("product", userId)
            else if (access == _VIEW_INPUT_PERMISSION)
                query = buildTableQuery("in_out", userId)
            else if (access == _VIEW_OUTPUT_PERMISSION)
                query = buildTableQuery("in_out", userId)
            else if (access == _VIEW_STORE_PERMISSION)
                query = buildTableQuery("store", userId)
            else if (access == _VIEW_SERVICE_PERMISSION)
                query = buildTableQuery("service", userId)
            else if (access == _VIEW_FUND_PERMISSION)
                query = buildTableQuery("fund_acc", userId)
            else if (access == _VIEW_ACC_PERMISSION)
                query = buildTableQuery("fund_acc", userId)
            else if (access == _VIEW_DEPOSIT_PERMISSION)
                query = buildTableQuery("deposit", userId)
            else if (access == _VIEW_WITHDRAWAL_PERMISSION)
                query = buildTableQuery("withdrawal", userId)
            else if (access == _VIEW_COST_PERMISSION)
                query = buildTableQuery("cost", userId)
            else if (access == _VIEW_BACK_BUY_PERMISSION)
                query = buildTableQuery("back_buy_sell", userId)
            else if (access == _VIEW_BACK_SELL_PERMISSION)
                query = buildTableQuery("back_buy_sell", userId)
            else if (access == _VIEW_ORDER_PERMISSION)
                // The table name is "orderr" as written. Both the view and edit order keys look up
                // that name.
                query = buildTableQuery("orderr", userId)
            else if (access == _EDIT_PERSON_PERMISSION)
                query = buildTableQuery("person", userId)
            else if (access == _EDIT_SELL_PERMISSION)
                query = buildTableQuery("buy_sell", userId)
            else if (access == _EDIT_BUY_PERMISSION)
                query = buildTableQuery("buy_sell", userId)
            else if (access == _EDIT_RECIVE_PERMISSION)
                query = buildTableQuery("pay_recive", userId)
            else if (access == _EDIT_PAY_PERMISSION)
                query = buildTableQuery("pay_recive", userId)
            else if (access == _EDIT_CHEQUE_PERMISSION)
                query = buildTableQuery("cheque", userId)
            else if (access == _EDIT_PRODUCT_PERMISSION)
                query = buildTableQuery("product", userId)
            else if (access == _EDIT_INPUT_PERMISSION)
                query = buildTableQuery("in_out", userId)
            else if (access == _EDIT_OUTPUT_PERMISSION)
                query = buildTableQuery("in_out", userId)
            else if (access == _EDIT_STORE_PERMISSION)
                query = buildTableQuery("store", userId)
            else if (access == _EDIT_SERVICE_PERMISSION)
                query = buildTableQuery("service", userId)
            else if (access == _EDIT_FUND_PERMISSION)
                query = buildTableQuery("fund_acc", userId)
            else if (access == _EDIT_ACC_PERMISSION)
                query = buildTableQuery("fund_acc", userId)
            else if (access == _EDIT_DEPOSIT_PERMISSION)
                query = buildTableQuery("deposit", userId)
            else if (access == _EDIT_WITHDRAWAL_PERMISSION)
                query = buildTableQuery("withdrawal", userId)
            else if (access == _EDIT_COST_PERMISSION)
                query = buildTableQuery("cost", userId)
            else if (access == _EDIT_BACK_BUY_PERMISSION)
                query = buildTableQuery("back_buy_sell", userId)
            else if (access == _EDIT_BACK_SELL_PERMISSION)
                query = buildTableQuery("back_buy_sell", userId)
            else if (access == _EDIT_ORDER_PERMISSION)
                query = buildTableQuery("orderr", userId)

            // The record is allowed only when the looked-up value equals the account's user name,
            // that is, when this marketer entered it. Any other value denies it.
            return !(AccountManager.getUserName() == query)

        }
    }

    /**
     * Reads the admin flag and every add, view and edit level from the JSON object by the same key
     * strings that serve as preference keys, and stores each value exactly as getJsonInt returns
     * it.
     */
    fun loadPermissions(permitionsJSONObject: JSONObject) {

        // Runs before any JSON read. If a getJsonInt call throws partway through, keys not yet
        // reached keep 0 from this reset rather than an older level, and isDenied denies them.
        resetPermissions()

        // Copied as is. Only 1 makes isAdmin true, so a value of 2 leaves the marketer a
        // non-admin, and the other levels apply.
        setPermissionLevel(_ADMIN_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADMIN_PERMISSION))

        // For add keys, any level other than 0 is allowed in isDenied without a lookup, and 0 is
        // denied. So only the difference between 0 and nonzero matters for these keys.
        setPermissionLevel(_ADD_PERSON_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_PERSON_PERMISSION))
        setPermissionLevel(_ADD_SELL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_SELL_PERMISSION))
        setPermissionLevel(_ADD_BUY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_BUY_PERMISSION))
        setPermissionLevel(_ADD_RECIVE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_RECIVE_PERMISSION))
        setPermissionLevel(_ADD_PAY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_PAY_PERMISSION))
        setPermissionLevel(_ADD_CHEQUE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_CHEQUE_PERMISSION))
        setPermissionLevel(_ADD_PRODUCT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_PRODUCT_PERMISSION))
        setPermissionLevel(_ADD_INPUT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_INPUT_PERMISSION))
        setPermissionLevel(_ADD_OUTPUT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_OUTPUT_PERMISSION))
        setPermissionLevel(_ADD_STORE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_STORE_PERMISSION))
        setPermissionLevel(_ADD_SERVICE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_SERVICE_PERMISSION))
        setPermissionLevel(_ADD_FUND_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_FUND_PERMISSION))
        setPermissionLevel(_ADD_ACC_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_ACC_PERMISSION))
        setPermissionLevel(_ADD_DEPOSIT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_DEPOSIT_PERMISSION))
        setPermissionLevel(_ADD_WITHDRAWAL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_WITHDRAWAL_PERMISSION))
        setPermissionLevel(_ADD_COST_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_COST_PERMISSION))
        setPermissionLevel(_ADD_BACK_BUY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_BACK_BUY_PERMISSION))
        setPermissionLevel(_ADD_BACK_SELL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_BACK_SELL_PERMISSION))
        setPermissionLevel(_ADD_ORDER_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _ADD_ORDER_PERMISSION))

        // view_report_part is loaded with the view group here, though isDenied treats it like an
        // add permission.
        setPermissionLevel(_VIEW_PERSON_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_PERSON_PERMISSION))
        setPermissionLevel(_VIEW_SELL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_SELL_PERMISSION))
        setPermissionLevel(_VIEW_BUY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_BUY_PERMISSION))
        setPermissionLevel(_VIEW_RECIVE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_RECIVE_PERMISSION))
        setPermissionLevel(_VIEW_PAY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_PAY_PERMISSION))
        setPermissionLevel(_VIEW_CHEQUE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_CHEQUE_PERMISSION))
        setPermissionLevel(_VIEW_PRODUCT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_PRODUCT_PERMISSION))
        setPermissionLevel(_VIEW_BUY_PRICE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_BUY_PRICE_PERMISSION))
        setPermissionLevel(_VIEW_INVENTORY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_INVENTORY_PERMISSION))
        setPermissionLevel(_VIEW_INPUT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_INPUT_PERMISSION))
        setPermissionLevel(_VIEW_OUTPUT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_OUTPUT_PERMISSION))
        setPermissionLevel(_VIEW_STORE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_STORE_PERMISSION))
        setPermissionLevel(_VIEW_SERVICE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_SERVICE_PERMISSION))
        setPermissionLevel(_VIEW_FUND_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_FUND_PERMISSION))
        setPermissionLevel(_VIEW_ACC_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_ACC_PERMISSION))
        setPermissionLevel(_VIEW_DEPOSIT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_DEPOSIT_PERMISSION))
        setPermissionLevel(_VIEW_WITHDRAWAL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_WITHDRAWAL_PERMISSION))
        setPermissionLevel(_VIEW_COST_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_COST_PERMISSION))
        setPermissionLevel(_VIEW_BACK_BUY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_BACK_BUY_PERMISSION))
        setPermissionLevel(_VIEW_BACK_SELL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_BACK_SELL_PERMISSION))
        setPermissionLevel(_VIEW_REPORT_PART_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_REPORT_PART_PERMISSION))
        setPermissionLevel(_VIEW_ORDER_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _VIEW_ORDER_PERMISSION))

        // Edit levels are read by the same keys the isDenied edit branches check. A key missing
        // here keeps the 0 written by resetPermissions, unless getJsonInt fails first.
        setPermissionLevel(_EDIT_PERSON_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_PERSON_PERMISSION))
        setPermissionLevel(_EDIT_SELL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_SELL_PERMISSION))
        setPermissionLevel(_EDIT_BUY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_BUY_PERMISSION))
        setPermissionLevel(_EDIT_RECIVE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_RECIVE_PERMISSION))
        setPermissionLevel(_EDIT_PAY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_PAY_PERMISSION))
        setPermissionLevel(_EDIT_CHEQUE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_CHEQUE_PERMISSION))
        setPermissionLevel(_EDIT_PRODUCT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_PRODUCT_PERMISSION))
        setPermissionLevel(_EDIT_INPUT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_INPUT_PERMISSION))
        setPermissionLevel(_EDIT_OUTPUT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_OUTPUT_PERMISSION))
        setPermissionLevel(_EDIT_STORE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_STORE_PERMISSION))
        setPermissionLevel(_EDIT_SERVICE_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_SERVICE_PERMISSION))
        setPermissionLevel(_EDIT_FUND_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_FUND_PERMISSION))
        setPermissionLevel(_EDIT_ACC_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_ACC_PERMISSION))
        setPermissionLevel(_EDIT_DEPOSIT_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_DEPOSIT_PERMISSION))
        setPermissionLevel(_EDIT_WITHDRAWAL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_WITHDRAWAL_PERMISSION))
        setPermissionLevel(_EDIT_COST_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_COST_PERMISSION))
        setPermissionLevel(_EDIT_BACK_BUY_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_BACK_BUY_PERMISSION))
        setPermissionLevel(_EDIT_BACK_SELL_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_BACK_SELL_PERMISSION))
        setPermissionLevel(_EDIT_ORDER_PERMISSION, Extensions.getJsonInt(permitionsJSONObject, _EDIT_ORDER_PERMISSION))

    }
}
