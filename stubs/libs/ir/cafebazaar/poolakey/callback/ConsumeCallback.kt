// Stand-in for Poolakey (com.github.cafebazaar:poolakey), which is not served: the handlers of a consume.
package ir.cafebazaar.poolakey.callback

class ConsumeCallback {
    internal var succeed: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}

    fun consumeSucceed(block: () -> Unit) { succeed = block }
    fun consumeFailed(block: (Throwable) -> Unit) { failed = block }
}
