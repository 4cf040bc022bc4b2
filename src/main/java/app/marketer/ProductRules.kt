package app.marketer

import app.account.AccountManager

/**
 * Per-product limits a marketer account works under. Each key is one of the marketer
 * permissions; a product is marked when a marketer who is not admin has no access to it.
 */
object ProductRules {
    // The product's stored price may not be changed.
    fun lockedKey(): String = PermissionManager._EDIT_PRODUCT_PERMISSION

    // The buy price is not shown, so a purchase row starts at 0.
    fun zeroBuyPriceKey(): String = PermissionManager._VIEW_BUY_PRICE_PERMISSION

    // Stock figures of the product are not shown.
    fun hiddenInfoKey(): String = PermissionManager._VIEW_INVENTORY_PERMISSION

    fun isMarked(key: String, productId: Long): Boolean {
        if (!AccountManager.isMarketer() || PermissionManager.isAdmin()) return false
        return PermissionManager.isDenied(key, productId)
    }
}
