/*
 * Presents a store ProductDetails and its requested type as a BillingProduct. The price getters
 * prefer the one-time purchase offer. For subscriptions they fall back to firstPaidPhase, and they
 * return "" when neither source has a value.
 */
package games.my.mrgs.billing.catappult.internal

import com.aptoide.sdk.billing.ProductDetails
import com.aptoide.sdk.billing.ProductDetails.PricingPhase
import games.my.mrgs.billing.internal.BillingProduct

internal class CatappultProduct(val details: ProductDetails, val productType: String) : BillingProduct() {
    override fun getCurrency(): String? {
        val offer = details.oneTimePurchaseOfferDetails
        // The one-time offer is used only when its currency code is set; otherwise the
        // subscription phase decides.
        if (offer != null && offer.priceCurrencyCode != null) {
            return offer.priceCurrencyCode
        }
        val phase = firstPaidPhase
        return phase?.priceCurrencyCode ?: ""
    }

    override fun getDescription(): String? = details.description ?: ""

    /**
     * Same lookup as getPrice, so the original and current prices are always equal.
     */
    override fun getOriginalPrice(): String? {
        val offer = details.oneTimePurchaseOfferDetails
        if (offer != null && offer.formattedPrice != null) {
            return offer.formattedPrice
        }
        val phase = firstPaidPhase
        return phase?.formattedPrice ?: ""
    }

    override fun getPrice(): String? {
        val offer = details.oneTimePurchaseOfferDetails
        if (offer != null && offer.formattedPrice != null) {
            return offer.formattedPrice
        }
        val phase = firstPaidPhase
        return phase?.formattedPrice ?: ""
    }

    override fun getPriceMicros(): String? {
        val offer = details.oneTimePurchaseOfferDetails
        // Unlike the string getters, micros are taken from any one-time offer without a null
        // check, e.g. 990000 becomes "990000".
        if (offer != null) {
            return offer.priceAmountMicros.toString()
        }
        val phase = firstPaidPhase
        return phase?.priceAmountMicros?.toString() ?: ""
    }

    override fun getSku(): String? = details.productId

    override fun getTitle(): String? = details.title

    override fun getType(): String? = productType

    // First pricing phase with a non-zero price of the first subscription offer
    private val firstPaidPhase: PricingPhase?
        get() {
            val subscriptionOffers = details.subscriptionOfferDetails
            return if (subscriptionOffers != null && !subscriptionOffers.isEmpty()) {
                val phases = subscriptionOffers.first().pricingPhases.pricingPhaseList
                // Free phases are skipped: a trial at 0 micros followed by a 4990000-micro phase
                // yields the second. If every phase is free the result is null, and the getters
                // return "".
                phases.firstOrNull { pricingPhase -> pricingPhase.priceAmountMicros > 0 }
            } else {
                null
            }
        }

}
