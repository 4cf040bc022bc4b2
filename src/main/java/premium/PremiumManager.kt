package premium

import android.app.Activity
import android.content.SharedPreferences
import ir.zallemex.supermarket.SupermarketApp

/**
 * The plan and the bought features of the signed-in account, as the licence and feature checks
 * read them. Each flag is kept in the preferences under the user's name; nothing in the app sets
 * them, so a fresh install stays on the free plan (one store, the free limits) and every check holds.
 */
object PremiumManager {
    val instance get() = this

    @get:JvmName("prefsValue") val prefs: SharedPreferences get() = SupermarketApp.prefs
    fun getPrefs(): SharedPreferences = prefs
    fun securePreferences(): SharedPreferences = prefs

    private fun flag(name: String): Boolean = prefs.getBoolean(SupermarketApp.prefsKey(name), false)

    @get:JvmName("isPremiumLocalValue") val isPremiumLocal: Boolean get() = flag("premium_local")
    fun isPremiumLocal(): Boolean = isPremiumLocal
    @get:JvmName("isPremiumServerValue") val isPremiumServer: Boolean get() = flag("premium_server")
    fun isPremiumServer(): Boolean = isPremiumServer
    @get:JvmName("isPremiumLocalUnlimitedValue") val isPremiumLocalUnlimited: Boolean get() = flag("premium_local_unlimited")
    fun isPremiumLocalUnlimited(): Boolean = isPremiumLocalUnlimited
    @get:JvmName("isCatalogValue") val isCatalog: Boolean get() = flag("catalog")
    fun isCatalog(): Boolean = isCatalog
    @get:JvmName("isOnlineShopValue") val isOnlineShop: Boolean get() = flag("online_shop")
    fun isOnlineShop(): Boolean = isOnlineShop
    @get:JvmName("isSmsPanelValue") val isSmsPanel: Boolean get() = flag("sms_panel")
    fun isSmsPanel(): Boolean = isSmsPanel
    @get:JvmName("isAdvancedProductValue") val isAdvancedProduct: Boolean get() = flag("advanced_product")
    fun isAdvancedProduct(): Boolean = isAdvancedProduct
    @get:JvmName("isShippingControlValue") val isShippingControl: Boolean get() = flag("shipping_control")
    fun isShippingControl(): Boolean = isShippingControl

    fun isPremium(): Boolean = isPremiumLocal || isPremiumServer
    fun isUnlimited(): Boolean = isPremiumLocalUnlimited
    fun hasFreeAccess(): Boolean = isPremiumLocalUnlimited
    fun isTrial(): Boolean = false
    fun isOnlineShopEnabled(): Boolean = isOnlineShop
    fun isShowcaseEnabled(): Boolean = isCatalog
    fun isAdvancedEnabled(): Boolean = isAdvancedProduct
    fun canSendSms(): Boolean = isSmsPanel
    /** More than one store is a premium feature. */
    fun getMaxStore(): Int = if (isPremium()) 10 else 1
    fun getMaxStores(): Int = getMaxStore()
    fun hasMultipleStores(): Boolean = getMaxStore() > 1
    fun isMultiStore(): Boolean = hasMultipleStores()
    fun isStoreEnabled(): Boolean = hasMultipleStores()
    fun getPlanName(): String = when {
        isPremiumServer -> "premium_server"
        isPremiumLocalUnlimited -> "premium_local_unlimited"
        isPremiumLocal -> "premium_local"
        else -> "free"
    }

    /** Clears the plan flags of the signed-in account, as after a log-in or log-out. */
    fun reset() {
        val editor = prefs.edit()
        for (name in arrayOf("premium_local", "premium_server", "premium_local_unlimited", "catalog",
                "online_shop", "sms_panel", "advanced_product", "shipping_control"))
            editor.remove(SupermarketApp.prefsKey(name))
        editor.apply()
    }

    /**
     * Reads the plan again and then runs onChecked; the flags change only through the stored state.
     * After a log-in (showMessage) the screen closes, so the one below goes on with the new account.
     */
    fun checkPremium(showMessage: Boolean, activity: Activity, onChecked: (() -> Unit)? = null) {
        activity.runOnUiThread { onChecked?.invoke(); if (showMessage) activity.finish() }
    }
}
