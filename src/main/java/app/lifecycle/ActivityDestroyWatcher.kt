/*
 * Watches one activity through the application's lifecycle callbacks. Once it is registered, the
 * only callback that acts is onActivityDestroyed. When the watched activity is destroyed, the
 * watcher unregisters itself and then calls the subclass hook.
 */
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Unregisters itself and calls [onTargetDestroyed] once the watched activity is destroyed.
 */
abstract class ActivityDestroyWatcher(private val targetActivity: Activity) :
    Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The test is reference identity, so other activities, including other instances of the
        // same class, are ignored.
        if (activity === targetActivity) {
            // Unregistering happens before onTargetDestroyed runs, so the hook fires at most once
            // for each registration.
            targetActivity.application.unregisterActivityLifecycleCallbacks(this)
            onTargetDestroyed()
        }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    protected abstract fun onTargetDestroyed()
}
