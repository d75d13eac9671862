/*
 * Jobs 2 and 3, availability and product details, through MRGSBilling as an app calls it, against
 * the store stand-in's sample catalog; then the same jobs and job 4 (owned purchases) when the
 * store can't set up.
 */
package games.my.mrgs.billing.catappult

import com.aptoide.sdk.billing.AptoideBillingClient
import games.my.mrgs.MRGSError
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.internal.BillingProduct
import games.my.mrgs.utils.MRGSPair
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogJobsTest {
    private val billing = MRGSBilling.getInstance()

    @Test
    fun availabilityAskedBeforeSetupIsAnsweredAfterIt() {
        val recorder = startListening()
        billing.isBillingAvailable(app) { recorder.record("available", it) }
        assertEquals(listOf(true), recorder.take("available"))
        assertTrue(billing.isBillingAvailable(app))
    }

    @Test
    fun productsComeWithRequestedTypesPricesAndMissingIds() {
        val recorder = startListening()
        val (products, unavailable) = recorder.load(
            "gold_100" to "cons", "vip_month" to "subs", "beta_pass" to "subs", "ghost" to "inapp"
        )
        val loaded = (products as List<*>).map { it as BillingProduct }.associateBy { it.sku }
        // "cons" is queried as inapp and reported as asked; a subscription's price is its first
        // paid phase, and "" when every phase is free.
        assertEquals(
            mapOf(
                "gold_100" to listOf("cons", "100 Gold", "€0.99", "990000", "EUR"),
                "vip_month" to listOf("subs", "VIP month", "€4.99", "4990000", "EUR"),
                "beta_pass" to listOf("subs", "Beta pass", "", "", "")
            ),
            loaded.mapValues { (_, it) -> listOf(it.type, it.title, it.price, it.priceMicros, it.currency) }
        )
        assertEquals("A pouch of 100 gold coins", loaded.getValue("gold_100").description)
        assertEquals(listOf("ghost"), unavailable)
    }

    @Test
    fun storeThatCannotSetUp() {
        val recorder = startListening()
        System.setProperty(AptoideBillingClient.CATALOG, "stubs/no-such-catalog.json")
        billing.isBillingAvailable(app) { recorder.record("available", it) }
        assertEquals(listOf(false), recorder.take("available"))

        // A failing batch ends the product query with the store's code.
        billing.queryProductDetails(mutableSetOf(MRGSPair("gold_100", "inapp")))
        assertEquals("CatappultBilling", (recorder.take("error").single() as MRGSError).domain)

        // A failing type is skipped, not an error: the app gets what the other types gave.
        billing.queryPurchasesAsync()
        assertEquals(listOf(emptyList<Any>()), recorder.take("owned"))
    }
}
