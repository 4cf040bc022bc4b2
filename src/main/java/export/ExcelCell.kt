/*
 * Holds one exported cell: the text that the exporter writes, plus a number.
 */
package export

class ExcelCell(
    private val text: String,
    private val number: Double,
) {
    fun getText(): String = text

    fun getNumber(): Double = number
}
