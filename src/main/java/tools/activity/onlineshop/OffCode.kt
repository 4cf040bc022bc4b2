package tools.activity.onlineshop

/**
 * One online-shop discount code and its percent, written by Gson under these field names.
 */
data class OffCode(val code: String, val percent: String)
