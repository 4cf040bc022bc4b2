// Stand-in for Poolakey (com.github.cafebazaar:poolakey), which is not served: the handlers of a purchase.
package ir.cafebazaar.poolakey.callback

import ir.cafebazaar.poolakey.entity.PurchaseInfo

class PurchaseCallback {
    internal var succeed: (PurchaseInfo) -> Unit = {}
    internal var flowBegan: () -> Unit = {}
    internal var failedToBegin: (Throwable) -> Unit = {}
    internal var canceled: () -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}

    fun purchaseSucceed(block: (PurchaseInfo) -> Unit) { succeed = block }
    fun purchaseFlowBegan(block: () -> Unit) { flowBegan = block }
    fun failedToBeginFlow(block: (Throwable) -> Unit) { failedToBegin = block }
    fun purchaseCanceled(block: () -> Unit) { canceled = block }
    fun purchaseFailed(block: (Throwable) -> Unit) { failed = block }
}
