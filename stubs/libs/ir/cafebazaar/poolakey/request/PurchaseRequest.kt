// Stand-in for Poolakey (com.github.cafebazaar:poolakey), which is not served: what to buy.
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String?)
