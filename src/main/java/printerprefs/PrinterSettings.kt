package printerprefs

import ir.zallemex.supermarket.SupermarketApp

/**
 * The Bluetooth printer chosen for thermal invoices: its name and MAC address, kept in the app's
 * preferences on this device.
 */
object PrinterSettings {
    class SavedPrinter(val name: String?, val address: String)

    private const val NAME_KEY = "printer_name"
    private const val ADDRESS_KEY = "printer_address"

    fun savePrinter(name: String?, address: String) {
        SupermarketApp.prefs.edit().putString(NAME_KEY, name).putString(ADDRESS_KEY, address).apply()
    }

    /** The saved printer, or null when none is saved. */
    fun savedPrinter(): SavedPrinter? {
        val prefs = SupermarketApp.prefs
        val address = prefs.getString(ADDRESS_KEY, null) ?: return null
        return SavedPrinter(prefs.getString(NAME_KEY, null), address)
    }

    fun clearSavedPrinter() {
        SupermarketApp.prefs.edit().remove(NAME_KEY).remove(ADDRESS_KEY).apply()
    }
}
