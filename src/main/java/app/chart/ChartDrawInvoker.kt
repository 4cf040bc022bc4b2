/*
 * Wraps a call to ActivityCounter.drawChart as an Action: the constructor stores all twelve
 * arguments and invoke passes them on later, so the chart call runs whenever the holder of this
 * Action chooses.
 */
package app.chart

import android.widget.TextView
import callbacks.Action
import lecho.lib.hellocharts.model.Axis
import kotlin.jvm.internal.Ref
import lecho.lib.hellocharts.view.LineChartView
import tools.activity.ActivityCounter

class ChartDrawInvoker(
    val axisX: List<Any?>,
    val activity: ActivityCounter,
    val axisY: List<Any?>,
    val points: Axis,
    val chart: Axis,
    val labels: LineChartView,
    val values: Double,
    val series: Ref.DoubleRef,
    val rowCount: Double,
    val yStart: Double,
    val data: ArrayList<Any?>,
    val entries: TextView
) : Action {
    override fun invoke(): Any? {
        // Arguments go in constructor order, and the result comes back unchanged.
        return ActivityCounter.drawChart(
            axisX,
            activity,
            axisY,
            points,
            chart,
            labels,
            values,
            series,
            rowCount,
            yStart,
            data,
            entries
        )
    }
}
