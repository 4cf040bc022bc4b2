/*
 * Holds nine values as an Action so that ActivityCounter.loadWeeklyChart can be called later,
 * whenever invoke runs.
 */
package app.chart

import android.widget.TextView
import callbacks.Action
import kotlin.jvm.internal.Ref
import tools.activity.ActivityCounter

class ChartSetupInvoker(
    val activity: ActivityCounter,
    val labels: ArrayList<Any?>,
    val values: Ref.DoubleRef,
    val axisX: List<Any?>,
    val axisY: List<Any?>,
    val points: List<Any?>,
    val countLabels: List<Any?>,
    val countValues: TextView,
    val width: TextView
) : Action {
    override fun invoke(): Any? {
        // Each stored value is passed in constructor order, and the result is returned as is.
        return ActivityCounter.loadWeeklyChart(
            activity,
            labels,
            values,
            axisX,
            axisY,
            points,
            countLabels,
            countValues,
            width
        )
    }
}
