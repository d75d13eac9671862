/*
 * Stands in for the store billing client's product details (the store's library is not served),
 * read from a product of the store stand-in's catalog (stubs/catalog.json shows the fields). A
 * one-time offer has the same price fields as a subscription's pricing phase.
 */
package com.aptoide.sdk.billing

import org.json.JSONArray
import org.json.JSONObject

class ProductDetails(json: JSONObject) {
    val productId: String = json.getString("productId")
    /** "inapp" or "subs" */
    val productType: String = json.getString("productType")
    val title: String = json.optString("title")
    val description: String? = json.optString("description")
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        json.optJSONObject("oneTimePurchaseOfferDetails")?.let { OneTimePurchaseOfferDetails(it) }
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        json.optJSONArray("subscriptionOfferDetails")?.let { offers -> list(offers) { SubscriptionOfferDetails(it) } }

    open class PricingPhase(json: JSONObject) {
        val formattedPrice: String? = json.optString("formattedPrice", null)
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String? = json.optString("priceCurrencyCode", null)
    }

    class OneTimePurchaseOfferDetails(json: JSONObject) : PricingPhase(json)

    class PricingPhases(val pricingPhaseList: List<PricingPhase>)

    class TrialDetails(val periodEndDate: String)

    class SubscriptionOfferDetails(json: JSONObject) {
        val pricingPhases = PricingPhases(list(json.getJSONArray("pricingPhases")) { PricingPhase(it) })
        val trialDetails: TrialDetails? = json.optJSONObject("trialDetails")?.let { TrialDetails(it.getString("periodEndDate")) }
    }

    companion object {
        internal fun <T> list(array: JSONArray, read: (JSONObject) -> T) = List(array.length()) { read(array.getJSONObject(it)) }
    }
}
