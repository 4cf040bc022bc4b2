/*
 * Runs heavyWork on an AsyncTask worker thread and then calls finishWork on the main thread only
 * if running is still true. Setting running to false before the work finishes skips finishWork,
 * and each start() replaces task.
 */
package app.media

import android.os.AsyncTask

class BackgroundJob(
    val heavyWork: () -> Unit,
    var finishWork: () -> Unit = {},
) {
    var running = false
    private var task: AsyncTask<*, *, *> = BackgroundTask()

    fun start() {
        running = true
        task = BackgroundTask().execute("")
    }

    private inner class BackgroundTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            heavyWork.invoke()
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            if (running) finishWork.invoke()
            running = false
        }
    }
}
