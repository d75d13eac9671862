/*
 * Loads store details for requested (productId, type) pairs. It splits them into at most two
 * batches, "inapp" then "subs", and queries the batches one after another. collect stores the
 * callback and starts queryNextBatch. Each async response passes through
 * handleProductDetailsResult, which wraps the details as CatappultProduct with their requested
 * type and moves on to the next batch. An empty queue delivers every collected product, and a
 * non-zero response code ends the chain with a CatappultError instead.
 */
package games.my.mrgs.billing.catappult.internal

import com.aptoide.sdk.billing.AptoideBillingClient
import com.aptoide.sdk.billing.BillingResult
import com.aptoide.sdk.billing.QueryProductDetailsParams
import com.aptoide.sdk.billing.QueryProductDetailsResult
import com.aptoide.sdk.billing.ResponseCode
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.internal.Collector
import games.my.mrgs.utils.MRGSPair
import java.util.ArrayList
import java.util.LinkedList
import java.util.TreeMap

internal class ProductDetailsCollector(
    private val billingClient: AptoideBillingClient,
    products: MutableSet<MRGSPair<String, String>>
) : Collector<List<CatappultProduct>> {

    private val productDetails = ArrayList<CatappultProduct>(products.size)
    /**
     * Maps productId to its requested type; a duplicate id keeps the type seen last.
     */
    private val productTypes = TreeMap<String, String>()
    private val pendingQueries = LinkedList<MRGSPair<String, List<String>>>()
    private var callback: Collector.ResultCallback<List<CatappultProduct>>? = null

    init {
        val inAppSkus = ArrayList<String>()
        val subsSkus = ArrayList<String>()
        for (product in products) {
            productTypes[product.first] = product.second
            // Any type other than "subs" is queried as "inapp", but productTypes keeps the
            // original string. For example, ("gold", "consumable") is queried as inapp and
            // reported with type "consumable".
            if ("subs" == product.second) {
                subsSkus.add(product.first)
            } else {
                inAppSkus.add(product.first)
            }
        }

        // Empty groups are not queued, so no query is ever sent with an empty product list.
        if (inAppSkus.isNotEmpty()) {
            pendingQueries.add(MRGSPair("inapp", inAppSkus))
        }
        if (subsSkus.isNotEmpty()) {
            pendingQueries.add(MRGSPair("subs", subsSkus))
        }
    }

    /**
     * With nothing requested, the first call reports success with an empty list.
     */
    fun queryNextBatch() {
        val query = pendingQueries.poll()
        if (query != null) {
            val productType = query.first
            val productSet = ArrayList<QueryProductDetailsParams.Product>()
            for (productId in query.second) {
                val product: QueryProductDetailsParams.Product =
                    QueryProductDetailsParams.Product.newBuilder().setProductType(productType)
                        .setProductId(productId).build()
                productSet.add(product)
            }

            val params =
                QueryProductDetailsParams.newBuilder().setProductList(productSet)
                    .build()
            MRGSLog.d("CatappultBilling collect products, 'querySkuDetailsAsync()' with params: type = $productType, items: $productSet")
            billingClient.queryProductDetailsAsync(
                params
            ) { billingResult: BillingResult, queryProductDetailsResult: QueryProductDetailsResult ->
                handleProductDetailsResult(
                    this,
                    billingResult,
                    queryProductDetailsResult
                )
            }
        } else {
            // Results are only delivered if collect set the callback; a direct call with none
            // drops them.
            callback?.onSuccess(productDetails)
        }
    }

    override fun collect(callback: Collector.ResultCallback<List<CatappultProduct>>) {
        this.callback = callback
        queryNextBatch()
    }

    companion object {
        private fun handleProductDetailsResult(
            collector: ProductDetailsCollector,
            billingResult: BillingResult,
            result: QueryProductDetailsResult
        ) {
            val responseCode = billingResult.responseCode
            val skuList = result.productDetailsList
            MRGSLog.d("CatappultBilling collect products, 'onSkuDetailsResponseListener' responseCode-$responseCode - skuList: $skuList")
            // On failure, products gathered from an earlier batch are dropped and the remaining
            // batch is never queried.
            if (responseCode != ResponseCode.OK.value) {
                MRGSLog.d("MRGSBillingCollector Load products failed, responseCode: $responseCode")
                val error: MRGSError =
                    MRGSBillingError.CatappultError(responseCode, "Error loading skuDetails. Response code: $responseCode")
                collector.callback?.onFailed(error)
            } else {
                for (details in skuList) {
                    // Returned ids that were not requested have no type and are left out.
                    val productType = collector.productTypes[details.productId]
                    if (productType != null) {
                        collector.productDetails.add(CatappultProduct(details, productType))
                    }
                }
                collector.queryNextBatch()
            }
        }
    }
}
