package request

/**
 * What ActivityHelper.attach hands back: release undoes what attach did.
 */
class RequestHandle(private val onRelease: () -> Unit) {
    fun release() {
        onRelease.invoke()
    }
}
