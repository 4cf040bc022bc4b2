/*
 * Wraps a deferred call to ActivityCounter.showSummaryDialog as an Action. The dialog, counter,
 * six DoubleRef holders and title are captured at construction and passed on unchanged when invoke
 * runs.
 */
package app.chart

import android.app.Dialog
import callbacks.Action
import kotlin.jvm.internal.Ref
import tools.activity.ActivityCounter

class CounterSummaryTask(
    @JvmField val dialog: Dialog,
    @JvmField val counter: ActivityCounter,
    @JvmField val valueA: Ref.DoubleRef,
    @JvmField val valueB: Ref.DoubleRef,
    @JvmField val valueC: Ref.DoubleRef,
    @JvmField val valueD: Ref.DoubleRef,
    @JvmField val valueE: Ref.DoubleRef,
    @JvmField val valueF: Ref.DoubleRef,
    @JvmField val title: String,
) : Action {

    override fun invoke(): Any? {
        return ActivityCounter.showSummaryDialog(
            dialog, counter, valueA, valueB, valueC, valueD, valueE, valueF, title
        )
    }
}
