// Stand-in for Poolakey (com.github.cafebazaar:poolakey), which is not served: a purchase made. The
// stand-in never makes one.
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(val purchaseToken: String, val productId: String)
