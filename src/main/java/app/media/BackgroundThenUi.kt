/*
 * Starting a thread at construction, runs heavyWork and then finishWork, posting finishWork to the
 * activity's UI thread or, with no activity, running it on that worker thread and dropping its
 * exceptions. cancel() acts only at the checks before each stage and does not interrupt heavyWork.
 */
package app.media

import android.app.Activity

class BackgroundThenUi(
    activity: Activity?,
    private val heavyWork: () -> Unit,
    private val finishWork: () -> Unit,
) {
    private var cancelled = false

    init {
        val job = this
        Thread { runWork(job, activity) }.start()
    }

    private fun runWork(job: BackgroundThenUi, activity: Activity?) {
        if (!job.cancelled) job.heavyWork.invoke()
        if (!job.cancelled) {
            if (activity != null) {
                activity.runOnUiThread { runOnUi(job) }
            } else {
                try {
                    job.finishWork.invoke()
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun runOnUi(job: BackgroundThenUi) {
        job.finishWork.invoke()
    }

    fun cancel() {
        cancelled = true
    }
}
