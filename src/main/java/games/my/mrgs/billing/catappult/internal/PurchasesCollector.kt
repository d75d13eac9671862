/*
 * Gathers owned purchases one product type at a time. queryNextProductType polls a type and starts
 * an async query, and the response handler appends the results and calls it again, so queries run
 * strictly in sequence. Once the queue is empty the accumulated list goes to consumer. Assign
 * consumer before starting, because a null consumer at the end drops the result.
 */
package games.my.mrgs.billing.catappult.internal

import com.aptoide.sdk.billing.AptoideBillingClient
import com.aptoide.sdk.billing.BillingResult
import com.aptoide.sdk.billing.Purchase
import com.aptoide.sdk.billing.PurchasesResult
import com.aptoide.sdk.billing.QueryPurchasesParams
import com.aptoide.sdk.billing.ResponseCode
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList

internal class PurchasesCollector(private val billingClient: AptoideBillingClient, productTypes: ArrayList<String>) {
    val purchases = ArrayList<Purchase>()
    var consumer: Consumer<List<Purchase>>? = null
    /**
     * A copied queue, so polling never empties the caller's list.
     */
    private val pendingTypes = LinkedList<String>(productTypes)

    fun queryNextProductType() {
        val type = pendingTypes.poll()
        if (type != null) {
            val params = QueryPurchasesParams
                .newBuilder()
                .setProductType(type)
                .build()
            billingClient.queryPurchasesAsync(params) { billingResult: BillingResult, purchaseList: List<Purchase> ->
                handlePurchasesResult(
                    this,
                    type,
                    billingResult,
                    purchaseList
                )
            }
        } else {
            // With no types at all, the consumer receives an empty list right away.
            consumer?.accept(purchases)
        }

    }

    companion object {
        private fun handlePurchasesResult(
            collector: PurchasesCollector,
            type: String?,
            billingResult: BillingResult,
            list: List<Purchase>
        ) {
            val result = PurchasesResult(list, billingResult)
            // A failing type is logged and skipped rather than ending the chain. For example, with
            // [inapp, subs] and subs failing, the consumer gets only the inapp purchases.
            if (result.billingResult.responseCode == ResponseCode.OK.value) {
                collector.purchases.addAll(result.purchasesList)
            } else {
                MRGSLog.d("MRGSBillingCollector restoreTransaction with type: $type failed, response code: ${result.billingResult.responseCode}")
            }
            collector.queryNextProductType()
        }
    }

}
