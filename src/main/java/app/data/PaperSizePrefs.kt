package app.data

import tools.SettingTable

/**
 * Paper size of the printed invoice: 1 = A4 vertical, 2 = A4 horizontal, 8 = mini (thermal).
 */
object PaperSizePrefs {
    private const val KEY = "invoice_paper_size"

    fun getPaperSize(): Int = SettingTable.getIntSettingOr(KEY, 1)

    fun setPaperSize(code: Int) {
        SettingTable.putStringSetting(KEY, "" + code)
    }

    /**
     * The mini invoice stores its text size together with the paper choice.
     */
    fun setPaperSize(code: Int, textSize: Float) {
        setPaperSize(code)
        SettingTable.putStringSetting("mini_invoice_text_size", "" + textSize)
    }
}
