/*
 * Formats money for display with one cached US-locale DecimalFormat, then optionally wraps the
 * text in HTML through the Extensions helpers and AppUtils.decorateText. The max_monetary setting
 * is read only when the formatter is built, so reset has to be called after that setting changes.
 * Negative amounts are shown with the minus after the number, in red.
 */
package tools

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import tools.Extensions.Companion.toCleanText
import tools.Extensions.Companion.toSimpleText

object PriceFormatter {

    /**
     * Shared by every call until reset clears it.
     */
    private var formatter: DecimalFormat? = null

    fun format2(number: Number): String {
        return getFormatter().format(number)
    }

    fun formatPlain(number: Number): String {
        return format2(number).toCleanText()
    }

    fun formatCompact(number: Number): String {
        return format2(number).toCleanText().toSimpleText()
    }

    fun getFormatter(): DecimalFormat {
        if (formatter == null) {
            // The pattern's two fraction digits are then replaced by the setting: with 3,
            // 1234.5678 gives "1,234.568".
            formatter = NumberFormat.getInstance(Locale.US) as DecimalFormat
            formatter!!.applyPattern("#,###.##")
            val maxNumber = SettingTable.getIntSettingOr("max_monetary", 2)
            formatter!!.maximumFractionDigits = maxNumber
        }
        return formatter!!
    }

    fun formatSigned(d1: Double): String {
        return if (d1 >= 0)
            format2(d1)
        else
            AppUtils.decorateText(format2(abs(d1)) + " - ", false, true)
    }
    fun formatSignedOption(d1: Double, simplified : Boolean = false): String {
        return if (simplified){
            if (d1 >= 0)
                format2(d1).toCleanText()
            else
                (" - " + format2(abs(d1))).toCleanText().toSimpleText()
        }else{
            if (d1 >= 0)
                format2(d1).toCleanText()
            else
                AppUtils.decorateText(format2(abs(d1)) + " - ", true, true)
        }

    }

    fun formatWithoutSign(d1: Double): String {
        // Only " - " is stripped, so a negative value keeps its bold red markup but loses its
        // sign.
        return formatSignedOption(d1).replace(" - ", "")
    }

    // Force recreation of formatter to apply changes in settings
    fun reset() {
        this.formatter = null
        // The formatter is rebuilt at once, so the new max_monetary value is read now.
        getFormatter()
    }
}
