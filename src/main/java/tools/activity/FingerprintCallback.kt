/*
 * Runs the stored work on a successful fingerprint scan; the negative button or any error opens
 * the activity's PIN dialog with that work instead, and other results do nothing.
 */
package tools.activity

import co.infinum.goldfinger.Goldfinger

/**
 * Callback for dealing with results from [Goldfinger]
 */
class FingerprintCallback internal constructor(private val okWork: () -> Unit, private val activity: SecureBaseActivity) :
    Goldfinger.Callback {


    override fun onResult(result: Goldfinger.Result) {
        if (result.reason() === Goldfinger.Reason.AUTHENTICATION_SUCCESS) {
            okWork.invoke()
        }

        if (result.reason() === Goldfinger.Reason.NEGATIVE_BUTTON) {
            activity.showPinDialog(okWork)
        }
    }

    override fun onError(e: Exception) {
        activity.showPinDialog(okWork)
    }
}
