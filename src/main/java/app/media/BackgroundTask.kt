package app.media

import android.app.Activity

/**
 * Runs work off the UI thread; execute then runs the finish work on the activity's UI thread.
 * It is BackgroundThenUi with the finish work given at execute.
 */
class BackgroundTask(private val work: () -> Unit, private val activity: Activity) {

    constructor(work: Runnable, activity: Activity) : this({ work.run() }, activity)

    fun execute(finishWork: () -> Unit) {
        BackgroundThenUi(activity, work, finishWork)
    }
}
