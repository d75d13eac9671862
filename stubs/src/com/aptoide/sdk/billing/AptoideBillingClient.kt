/*
 * Stands in for the store's billing client (the store's library is not served). Its store is a
 * product catalog in the JSON file that the system property "catappult.catalog" names; setup
 * succeeds when that file reads. Product queries answer from the catalog; owned purchases are kept
 * per product type until consumed. The store is unpaid: a launch returns OK and the flow then ends
 * as cancelled, unless a test has set paid, when it ends in a new purchase. Results of a flow
 * arrive on the main looper a moment after the launch, as when the user leaves the store's screen.
 */
package com.aptoide.sdk.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.aptoide.sdk.billing.listeners.AptoideBillingClientStateListener
import org.json.JSONObject
import java.io.File
import java.util.UUID

class AptoideBillingClient private constructor(
    private val context: Context,
    private val listener: PurchasesUpdatedListener
) {
    enum class FeatureType {
        FREE_TRIALS;

        fun toInt() = ordinal
    }

    class Builder(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        /** The stand-in signs no purchase, so it has no use for the key. */
        fun setPublicKey(key: String) = this

        fun build() = AptoideBillingClient(context, listener!!)
    }

    @Volatile
    var isReady = false
        private set
    private var catalog = mapOf<String, ProductDetails>()
    /** type -> owned purchases; each use synchronizes on it. */
    private val owned = HashMap<String, MutableList<Purchase>>()

    /**
     * The store's newest version code of this app is above the installed one. Read from the catalog
     * on each call, as the store is asked each time.
     */
    val isAppUpdateAvailable: Boolean
        get() {
            val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
            return try {
                readCatalog().optLong("latestVersionCode") > installed
            } catch (e: Exception) {
                false
            }
        }

    fun startConnection(listener: AptoideBillingClientStateListener) {
        val result = try {
            catalog = ProductDetails.list(readCatalog().getJSONArray("products")) { ProductDetails(it) }
                .associateBy { it.productId }
            isReady = true
            result(ResponseCode.OK)
        } catch (e: Exception) {
            result(ResponseCode.BILLING_UNAVAILABLE, "catalog unreadable: $e")
        }
        listener.onBillingSetupFinished(result)
    }

    fun isFeatureSupported(feature: Int): BillingResult =
        result(if (FeatureType.entries.any { it.toInt() == feature }) ResponseCode.OK else ResponseCode.DEVELOPER_ERROR)

    /**
     * A product is found when the catalog has its id under the queried type.
     */
    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams,
        listener: (BillingResult, QueryProductDetailsResult) -> Unit
    ) {
        val found = params.productList.mapNotNull { product ->
            catalog[product.productId]?.takeIf { it.productType == product.productType }
        }
        listener(result(readiness()), QueryProductDetailsResult(found))
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: (BillingResult, List<Purchase>) -> Unit) {
        val purchases = synchronized(owned) { owned[params.productType].orEmpty().toList() }
        listener(result(readiness()), purchases)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val details = params.productDetailsParamsList.first().productDetails
        synchronized(owned) {
            if (!isReady) {
                return result(ResponseCode.SERVICE_DISCONNECTED)
            }
            val purchases = owned.getOrPut(details.productType) { mutableListOf() }
            if (purchases.any { it.products.contains(details.productId) }) {
                return result(ResponseCode.ITEM_ALREADY_OWNED)
            }
            if (!paid) {
                deliver(result(ResponseCode.USER_CANCELED), null)
            } else {
                val purchase = Purchase(
                    JSONObject()
                        .put("orderId", "CAT." + UUID.randomUUID())
                        .put("productId", details.productId)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", 0)
                        .put("obfuscatedAccountId", params.obfuscatedAccountId)
                        .put("freeTrial", params.freeTrial)
                        .toString()
                )
                purchases.add(purchase)
                deliver(result(ResponseCode.OK), listOf(purchase))
            }
        }
        return result(ResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: (BillingResult, String) -> Unit) {
        val consumed = synchronized(owned) {
            owned.values.any { purchases -> purchases.removeIf { it.purchaseToken == params.purchaseToken } }
        }
        listener(result(if (consumed) ResponseCode.OK else ResponseCode.ITEM_NOT_OWNED), params.purchaseToken)
    }

    private fun readCatalog() = JSONObject(File(System.getProperty(CATALOG, "")).readText())

    private fun readiness() = if (isReady) ResponseCode.OK else ResponseCode.SERVICE_DISCONNECTED

    private fun result(code: ResponseCode, message: String = "") = BillingResult(code.value, message)

    private fun deliver(result: BillingResult, purchases: List<Purchase>?) {
        Handler(Looper.getMainLooper()).postDelayed({ listener.onPurchasesUpdated(result, purchases) }, FLOW_MILLIS)
    }

    companion object {
        const val CATALOG = "catappult.catalog"
        private const val FLOW_MILLIS = 100L

        /** Only tests set this: the store then charges each launch and a purchase results. */
        @Volatile
        @JvmStatic
        var paid = false

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
