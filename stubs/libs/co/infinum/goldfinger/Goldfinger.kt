// Stand-in for Goldfinger (co.infinum:goldfinger), which is not served: the fingerprint reader is a
// device, and this stand-in reports none, so callers fall back to their PIN entry.
package co.infinum.goldfinger

import android.app.Activity
import android.content.Context

class Goldfinger private constructor() {

    fun hasFingerprintHardware(): Boolean = false

    fun hasEnrolledFingerprint(): Boolean = false

    /** Without hardware no prompt can be shown; the callback hears an error. */
    fun authenticate(params: PromptParams, callback: Callback) {
        callback.onError(IllegalStateException("No fingerprint hardware"))
    }

    fun cancel() {}

    class Builder(context: Context) {
        fun build(): Goldfinger = Goldfinger()
    }

    class PromptParams private constructor(val title: String?, val description: String?, val negativeButtonText: String?) {
        class Builder(activity: Activity) {
            private var title: String? = null
            private var description: String? = null
            private var negativeButtonText: String? = null

            fun title(title: String) = apply { this.title = title }
            fun description(description: String) = apply { this.description = description }
            fun negativeButtonText(text: String) = apply { negativeButtonText = text }
            fun build() = PromptParams(title, description, negativeButtonText)
        }
    }

    interface Callback {
        fun onResult(result: Result)
        fun onError(e: Exception)
    }

    class Result(private val reason: Reason) {
        fun reason(): Reason = reason
    }

    enum class Reason { AUTHENTICATION_SUCCESS, NEGATIVE_BUTTON }
}
