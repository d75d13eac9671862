/*
 * Stands in for the store billing client's results (the store's library is not served): response
 * codes, a call's result, a purchase and the lists that queries return. A purchase is read from
 * its JSON, as the store keeps it.
 */
package com.aptoide.sdk.billing

import org.json.JSONObject

enum class ResponseCode(val value: Int) {
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    BILLING_UNAVAILABLE(3),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8)
}

data class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    class Builder {
        private var responseCode = ResponseCode.OK.value
        private var debugMessage = ""

        fun setResponseCode(responseCode: Int) = apply { this.responseCode = responseCode }

        fun setDebugMessage(debugMessage: String) = apply { this.debugMessage = debugMessage }

        fun build() = BillingResult(responseCode, debugMessage)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/**
 * purchaseState 0 is purchased. The stand-in signs nothing, so signature is null.
 */
class Purchase(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val orderId: String? = json.optString("orderId")
    val products: List<String> = listOf(json.getString("productId"))
    val purchaseTime: Long = json.optLong("purchaseTime")
    val purchaseToken: String = json.optString("purchaseToken")
    val purchaseState: Int = json.optInt("purchaseState")
    val developerPayload: String? = json.optString("developerPayload", null)
    val signature: String? = null
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

class PurchasesResult(val purchasesList: List<Purchase>, val billingResult: BillingResult)

class QueryProductDetailsResult(val productDetailsList: List<ProductDetails>)
