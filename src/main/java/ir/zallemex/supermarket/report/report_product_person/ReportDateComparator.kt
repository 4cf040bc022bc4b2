/*
 * Orders report rows by their date field alone, in ascending order, using compareValues.
 */
package ir.zallemex.supermarket.report.report_product_person


class ReportDateComparator : Comparator<ActivityReport.ReportRow> {

    override fun compare(
        o1: ActivityReport.ReportRow,
        o2: ActivityReport.ReportRow): Int {

        return compareValues(
            o1.date,
            o2.date
        )
    }
}
