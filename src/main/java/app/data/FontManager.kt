/*
 * Keeps a fixed set of ten bundled fonts and exposes them as an ordered list. Each font is a
 * FontItem that loads its Typeface from app resources. The user's chosen font and the mini-invoice
 * font are saved in SettingTable as positions in that list, so reading a choice means looking up
 * the stored index in allFonts. Saving and reading depend on the list keeping the same order.
 */
package app.data

import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import ir.zallemex.supermarket.SupermarketApp

import tools.SettingTable

/**
 * All ten FontItem fields load their typefaces when this object is first accessed, so a missing
 * resource fails on that first access.
 */
object FontManager {
    // Font resource ids with their Persian display names
    private val nazaninFont: FontItem = FontItem(2131296265, "نازنین")
    private val zarFont: FontItem = FontItem(2131296271, "زر")
    private val mitraFont: FontItem = FontItem(2131296264, "میترا")
    private val yekanFont: FontItem = FontItem(2131296269, "یکان")
    private val yekanBoldFont: FontItem = FontItem(2131296270, "یکان ضخیم")
    private val diplomatFont: FontItem = FontItem(2131296257, "دیپلمات")
    private val iranSansFont: FontItem = FontItem(2131296260, "ایران سانس")
    private val iranSansBoldFont: FontItem = FontItem(2131296262, "ایران سانس ضخیم")
    private val titrFont: FontItem = FontItem(2131296266, "تیتر")
    private val aviniFont: FontItem = FontItem(2131296256, "آوینی")

    /**
     * A new list is built on every read, and the order of the add calls sets the indices that are
     * saved in settings. Reordering fonts, or inserting one, changes which font an existing saved
     * index points to.
     */
    val allFonts: ArrayList<FontItem>
        get() {
            val files: ArrayList<FontItem> = ArrayList<FontItem>()
            files.add(iranSansFont)
            files.add(iranSansBoldFont)
            files.add(titrFont)
            files.add(nazaninFont)
            files.add(yekanFont)
            files.add(yekanBoldFont)
            files.add(diplomatFont)
            files.add(mitraFont)
            files.add(zarFont)
            files.add(aviniFont)

            return files
        }

    val selectedFont: FontItem
        get() {
            // With nothing stored, this falls back to yekanFont's position, 4. A stored index
            // outside 0..9 makes the list lookup throw.
            val lastFontIndex: Int = SettingTable.getIntSettingOr("last_selected_font", allFonts.indexOf(yekanFont))

            return allFonts[lastFontIndex]
        }

    val miniInvoiceFont: FontItem
        get() {
            // The default here is yekanBoldFont's position, 5.
            val lastFontIndex: Int = SettingTable.getIntSettingOr("mini_invoice_last_font", allFonts.indexOf(yekanBoldFont))

            return allFonts[lastFontIndex]
        }

    fun saveSelectedFont(fontIndex: Int) {
        // Stores the index as text under the same key that selectedFont reads back as an int.
        SettingTable.putStringSetting("last_selected_font", "" + fontIndex)
    }

    fun saveMiniInvoiceFont(fontIndex: Int) {
        SettingTable.putStringSetting("mini_invoice_last_font", "" + fontIndex)
    }

    class FontItem(resId: Int, faName: String) {
        private val fontResId: Int
        private val fontName: String
        private val typeface: Typeface

        init {
            fontResId = resId
            fontName = faName
            // The !! turns a null from getFont into a NullPointerException while the item is being
            // built.
            typeface = ResourcesCompat.getFont(SupermarketApp.context, fontResId)!!
        }

        fun getName(): String {
            return fontName
        }

        fun getTypeface(): Typeface {
            return typeface
        }
    }
}
