package tools.activity.onlineshop

/**
 * One online-shop slider as the server keeps it: the image link and the link opened on a tap.
 * Gson writes it under these field names.
 */
data class Slider(val img: String, val link: String)
