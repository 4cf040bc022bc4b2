/*
 * Packages a call to ActivityCounter.computeTotals as an Action. The DoubleRef holders themselves
 * are passed, not their values, so invoke sees whatever they hold when it runs.
 */
package app.chart

import callbacks.Action
import kotlin.jvm.internal.Ref
import tools.activity.ActivityCounter

class CounterTotalsTask(
    @JvmField val counter: ActivityCounter,
    @JvmField val label: String,
    @JvmField val valueA: Ref.DoubleRef,
    @JvmField val valueB: Ref.DoubleRef,
    @JvmField val valueC: Ref.DoubleRef,
    @JvmField val valueD: Ref.DoubleRef,
    @JvmField val valueE: Ref.DoubleRef,
    @JvmField val valueF: Ref.DoubleRef,
) : Action {

    override fun invoke(): Any? {
        return ActivityCounter.computeTotals(
            counter,
            label,
            valueA,
            valueB,
            valueC,
            valueD,
            valueE,
            valueF
        )
    }
}
