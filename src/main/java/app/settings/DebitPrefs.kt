/*
 * Stores per-account choices for the debit and wallet labels and an extension name in
 * SettingTable. Each key is prefixed with the current user name, so each account keeps its own
 * values, with defaults taken from string resources. The insert-person-name flag is kept in
 * SharedPreferences under a key without that prefix, so all accounts share it.
 */
package app.settings

import app.account.AccountManager
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.SettingTable

object DebitPrefs {

    /**
     * Reads and writes use the account that is logged in at call time, so switching accounts
     * changes which stored value is returned.
     */
    var sellDebit: String
        get() = SettingTable.getStringSetting(AccountManager.getUserName() + "sellDebit", SupermarketApp.getResources().getString(R.string.sell_sarfasl))
        set(value) = SettingTable.putStringSetting(AccountManager.getUserName() + "sellDebit", value)

    var buyDebit: String
        get() = SettingTable.getStringSetting(AccountManager.getUserName() + "buyDebit", SupermarketApp.getResources().getString(R.string.buy_sarfasl))
        set(value) = SettingTable.putStringSetting(AccountManager.getUserName() + "buyDebit", value)

    /**
     * The stored key is "reciveDebit"; renaming it would hide values that were already saved.
     */
    var receiveDebit: String
        get() = SettingTable.getStringSetting(AccountManager.getUserName() + "reciveDebit", SupermarketApp.getResources().getString(R.string.recive_wallet))
        set(value) = SettingTable.putStringSetting(AccountManager.getUserName() + "reciveDebit", value)

    var payDebit: String
        get() = SettingTable.getStringSetting(AccountManager.getUserName() + "payDebit", SupermarketApp.getResources().getString(R.string.pay_wallet))
        set(value) = SettingTable.putStringSetting(AccountManager.getUserName() + "payDebit", value)

    var personDebitDraft: String
        get() = SettingTable.getStringSetting(AccountManager.getUserName() + "personDebitDraft", SupermarketApp.getResources().getString(R.string.person_bedehi))
        set(value) = SettingTable.putStringSetting(AccountManager.getUserName() + "personDebitDraft", value)

    /**
     * Defaults to an empty string when the account has not set a value.
     */
    var extensionName: String
        get() = SettingTable.getStringSetting(AccountManager.getUserName() + "extensionName", "")
        set(value) = SettingTable.putStringSetting(AccountManager.getUserName() + "extensionName", value)

    /**
     * Stored with apply, which commits asynchronously; the default is false.
     */
    var isInsertPersonName: Boolean
        get() = SupermarketApp.prefs.getBoolean("insertPersonName", false)
        set(value) {
            SupermarketApp.prefs.edit().putBoolean("insertPersonName", value).apply()
        }
}
