/*
 * Builds the invoice theme list and stores the last chosen theme and per-theme colour overrides in
 * SettingTable. Each setting is written as a string with putStringSetting and read back as an int
 * with getIntSetting, under a fixed prefix with the theme number appended. getThemes creates three
 * themes, ids 0 to 2 in that order. Themes 1 and 2 take their colours from resources unless a
 * nonzero value has been saved for that theme.
 */
package ir.zallemex.supermarket.invoice.utils

import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.SettingTable

object InvoiceThemes {

    class InvoiceTheme {
        /**
         * Equals the theme's position in the getThemes list and is the number appended to the
         * colour setting keys.
         */
        var id = 0
        var title: String = ""
        /**
         * Stays 0 for theme 0, which sets no colours.
         */
        var color1 = 0
        var color2 = 0
        var icon = 0
    }

    fun getLastTheme() : Int {
        return SettingTable.instance.getIntSetting("invoice_last_theme")
    }

    fun getThemeColor1(theme : Int) : Int {
        return SettingTable.instance.getIntSetting("invoice_theme_color_1_$theme")
    }

    fun getThemeColor2(theme : Int) : Int {
        return SettingTable.instance.getIntSetting("invoice_theme_color_2_$theme")
    }

    /**
     * Saved as a string, such as "2", and read back as an int by getLastTheme.
     */
    fun setLastTheme(theme : Int) {
        SettingTable.instance.putStringSetting("invoice_last_theme", "" + theme)
    }

    fun setThemeColor1(theme: Int, value : Int) {
        SettingTable.instance.putStringSetting("invoice_theme_color_1_$theme", "" + value)
    }

    fun setThemeColor2(theme : Int, value : Int) {
        SettingTable.instance.putStringSetting("invoice_theme_color_2_$theme", "" + value)
    }

    /**
     * Builds a new list on every call and reads the saved colours at that moment, so colours
     * changed with setThemeColor1 or setThemeColor2 show only in lists built afterwards.
     */
    fun getThemes() = ArrayList<InvoiceTheme>().apply {
        this.add(InvoiceTheme().apply {
            id = 0
            icon = R.drawable.ic_classic_theme
            title = SupermarketApp.context.getString(R.string.classic_theme)
        })
        this.add(InvoiceTheme().apply {
            id = 1
            icon = R.drawable.ic_simple_theme
            color1 = ContextCompat.getColor(SupermarketApp.context, R.color.simple_theme_color_1)
            color2 = ContextCompat.getColor(SupermarketApp.context, R.color.simple_theme_color_2)
            // saved colours override the defaults
            if (getThemeColor1(id) != 0)
                color1 = getThemeColor1(id)
            if (getThemeColor2(id) != 0)
                color2 = getThemeColor2(id)
            title = SupermarketApp.context.getString(R.string.simple_theme)
        })
        this.add(InvoiceTheme().apply {
            id = 2
            icon = R.drawable.ic_special_theme
            color1 = ContextCompat.getColor(SupermarketApp.context, R.color.special_theme_color_1)
            color2 = ContextCompat.getColor(SupermarketApp.context, R.color.special_theme_color_2)
            // Same rule as theme 1: a stored 0 counts as unset, so the resource colour stays.
            if (getThemeColor1(id) != 0)
                color1 = getThemeColor1(id)
            if (getThemeColor2(id) != 0)
                color2 = getThemeColor2(id)
            title = SupermarketApp.context.getString(R.string.special_theme)
        })
    }
}
