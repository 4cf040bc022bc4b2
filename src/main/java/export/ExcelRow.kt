/*
 * Collects a row's cells in insertion order; the number defaults to 1.0.
 */
package export

class ExcelRow {
    private val cells: ArrayList<ExcelCell> = ArrayList()

    fun addCell(text: String, number: Double = 1.0) {
        cells += ExcelCell(text, number)
    }

    fun getCells(): ArrayList<ExcelCell> = cells
}
