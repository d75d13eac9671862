/*
 * Exposes a store Purchase through the Transaction interface, passing its fields through as they
 * are.
 */
package games.my.mrgs.billing.catappult.internal

import com.aptoide.sdk.billing.Purchase
import games.my.mrgs.billing.internal.Transaction

internal class CatappultTransaction(val purchase: Purchase) : Transaction() {
    override fun developerPayload(): String? {
        return purchase.developerPayload
    }

    override fun purchaseState(): Int {
        return purchase.purchaseState
    }

    override fun productId(): String? {
        // Only the first product id is reported, and first() throws NoSuchElementException if the
        // purchase lists no products.
        return purchase.products.first()
    }

    override fun purchaseTime(): Long {
        return purchase.purchaseTime
    }

    override fun originalJson(): String {
        return purchase.originalJson
    }

    override fun signature(): String? {
        return purchase.signature
    }

    override fun status(): Transaction.TransactionStatus {
        // Purchase state 0 maps to PURCHASED, and every other state value maps to FAILED.
        return if (purchase.purchaseState == 0) {
            Transaction.TransactionStatus.PURCHASED
        } else {
            Transaction.TransactionStatus.FAILED
        }
    }

    override fun orderId(): String? {
        return purchase.orderId
    }
}
