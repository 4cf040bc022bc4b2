/*
 * Reads the current screen orientation from the resource configuration, reduced to portrait or
 * landscape.
 */
package scannercore

import android.content.Context
import android.content.res.Configuration

object ScreenUtils {
    /** The screen orientation: Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
    fun rotation(context: Context): Int {
        val orientation = context.resources.configuration.orientation
        // ORIENTATION_UNDEFINED, like any other value, is reported as portrait.
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) Configuration.ORIENTATION_LANDSCAPE
        else Configuration.ORIENTATION_PORTRAIT
    }
}
