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

    private fun flag(name: String): Boolean = prefs.getBoolean(SupermarketApp.prefsKey(name), false)

    @get:JvmName("isPremiumLocalValue") val isPremiumLocal: Boolean get() = flag("premium_local")
    @get:JvmName("isPremiumServerValue") val isPremiumServer: Boolean get() = flag("premium_server")
    @get:JvmName("isPremiumLocalUnlimitedValue") val isPremiumLocalUnlimited: Boolean get() = flag("premium_local_unlimited")
    @get:JvmName("isCatalogValue") val isCatalog: Boolean get() = flag("catalog")
    fun isOnlineShop(): Boolean = flag("online_shop")
    fun isSmsPanel(): Boolean = flag("sms_panel")
    @get:JvmName("isAdvancedProductValue") val isAdvancedProduct: Boolean get() = flag("advanced_product")
    @get:JvmName("isShippingControlValue") val isShippingControl: Boolean get() = flag("shipping_control")

    fun isPremium(): Boolean = isPremiumLocal || isPremiumServer
    fun isTrial(): Boolean = false
    /** More than one store is a premium feature. */
    fun getMaxStore(): Int = if (isPremium()) 10 else 1
    fun hasMultipleStores(): Boolean = getMaxStore() > 1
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
