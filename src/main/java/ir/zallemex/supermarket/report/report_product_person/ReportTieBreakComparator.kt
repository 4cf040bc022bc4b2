/*
 * Wraps another row comparator and falls back to the rows' tieBreak values when it reports a tie,
 * giving an ascending, stable secondary order.
 */
package ir.zallemex.supermarket.report.report_product_person


class ReportTieBreakComparator(
    private val comparator: Comparator<ActivityReport.ReportRow>
    ) : Comparator<ActivityReport.ReportRow> {

    override fun compare(
        o1: ActivityReport.ReportRow,
        o2: ActivityReport.ReportRow
    ): Int {

        val result = comparator.compare(o1, o2)

        // Only an exact tie (0) from the wrapped comparator reaches tieBreak; any non-zero result
        // is returned unchanged.
        return if (result == 0)
            compareValues(
                o1.tieBreak,
                o2.tieBreak
            )
        else
            result
    }
}
