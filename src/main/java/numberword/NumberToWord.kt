/*
 * Turns a Double into exact decimal text, splits it at the point, and words each side as a whole
 * number. convertInteger cuts a number into groups of three digits and adds each group's scale
 * name, and threeDigits words one group. Every piece is joined with the same separator, and the
 * class holds only fixed word tables.
 */
package numberword

/**
 * Writes a number in Persian words, e.g. 1250 -> "یک هزار و دویست و پنجاه". The fraction, when
 * there is one, follows "ممیز" with its place name (دهم, صدم, هزارم ...).
 */
class NumberToWord {

    private val ones = arrayOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
    private val teens = arrayOf(
        "ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده"
    )
    private val tens = arrayOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
    private val hundreds = arrayOf(
        "", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد"
    )
    /**
     * Index i names the group worth 1000^i, so seven names cover at most 21 integer digits, the
     * limit checked in convert.
     */
    private val scales = arrayOf("", "هزار", "میلیون", "میلیارد", "تریلیون", "کوادریلیون", "کوینتیلیون")
    private val fractionPlaces = arrayOf("", "دهم", "صدم", "هزارم", "ده هزارم", "صد هزارم", "میلیونیم")

    private val separator = " و "

    fun convert(number: Double): String {
        if (number.isNaN() || number.isInfinite()) return ""
        val negative = number < 0
        // Plain decimal text without an exponent, e.g. 1.5E7 -> "15000000".
        val text = java.math.BigDecimal(Math.abs(number).toString()).stripTrailingZeros().toPlainString()
        val intPart = text.substringBefore('.')
        // At most six fraction digits are kept, cut off without rounding, so fracPart.length
        // always indexes fractionPlaces; 0.1234567 keeps 123456 and ends in میلیونیم.
        val fracPart = if (text.contains('.')) text.substringAfter('.').take(fractionPlaces.size - 1) else ""

        // Beyond the largest place name the digits are given back as they are.
        if (intPart.length > scales.size * 3) return text
        var result = convertInteger(java.math.BigInteger(intPart))
        // The fraction digits are worded as one whole number over their place: 2.05 gives fracPart
        // 05, worded پنج with صدم. A fraction cut to all zeros, such as 1.0E-7 kept as 000000,
        // adds nothing.
        if (fracPart.isNotEmpty() && fracPart.toLong() > 0) {
            result += " ممیز " + convertInteger(java.math.BigInteger(fracPart)) + " " + fractionPlaces[fracPart.length]
        }
        // A value like -1.0E-7, which words as صفر, gets no minus word.
        if (negative && result != "صفر") result = "منفی $result"
        return result
    }

    private fun convertInteger(value: java.math.BigInteger): String {
        if (value.signum() == 0) return "صفر"
        val parts = ArrayList<String>()
        val thousand = java.math.BigInteger.valueOf(1000)
        var rest = value
        var scale = 0
        while (rest.signum() > 0) {
            // Groups are taken from the low end and put in front: 1000005 gives پنج, skips the
            // empty middle group, then adds یک میلیون, reading یک میلیون و پنج.
            val group = rest.mod(thousand).toInt()
            if (group > 0) {
                val words = threeDigits(group)
                parts.add(0, if (scale == 0) words else words + " " + scales[scale])
            }
            rest = rest.divide(thousand)
            scale++
        }
        return parts.joinToString(separator)
    }

    private fun threeDigits(value: Int): String {
        val parts = ArrayList<String>()
        val h = value / 100
        val rest = value % 100
        if (h > 0) parts.add(hundreds[h])
        // Index 0 of tens and ones is never reached, since tens needs rest >= 20 and ones a
        // non-zero digit; 215 gives دویست و پانزده.
        when {
            rest >= 20 -> {
                parts.add(tens[rest / 10])
                if (rest % 10 > 0) parts.add(ones[rest % 10])
            }
            rest >= 10 -> parts.add(teens[rest - 10])
            rest > 0 -> parts.add(ones[rest])
        }
        return parts.joinToString(separator)
    }
}
