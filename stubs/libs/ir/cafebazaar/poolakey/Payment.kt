// Stand-in for Poolakey (com.github.cafebazaar:poolakey, Cafe Bazaar in-app billing), which is not
// served: no purchase is ever made. Each purchase begins and ends cancelled, unpaid; each consume
// fails, as nothing is owned. Answers come on the main thread, as the library's do.
package ir.cafebazaar.poolakey

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.callback.ConsumeCallback
import ir.cafebazaar.poolakey.callback.PurchaseCallback
import ir.cafebazaar.poolakey.request.PurchaseRequest

class Payment(context: Context) {
    private val main = Handler(Looper.getMainLooper())

    fun purchaseProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) {
        val answer = PurchaseCallback().apply(callback)
        main.post {
            answer.flowBegan()
            answer.canceled()
        }
    }

    fun consumeProduct(purchaseToken: String, callback: ConsumeCallback.() -> Unit) {
        val answer = ConsumeCallback().apply(callback)
        main.post { answer.failed(IllegalStateException("No purchase to consume: $purchaseToken")) }
    }
}
