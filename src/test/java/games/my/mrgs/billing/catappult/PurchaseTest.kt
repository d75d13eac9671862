/*
 * Jobs 5 and 6: a purchase from launch through the store, the payments server's validation and
 * consumption to the app, its other endings, and the app update check. The store stand-in is
 * unpaid unless a test sets it paid.
 */
package games.my.mrgs.billing.catappult

import android.app.Activity
import com.aptoide.sdk.billing.AptoideBillingClient
import com.aptoide.sdk.billing.BillingResult
import com.aptoide.sdk.billing.Purchase
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSUsers
import games.my.mrgs.billing.BillingWrapper
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.catappult.internal.CatappultBilling
import games.my.mrgs.billing.catappult.internal.CatappultProduct
import games.my.mrgs.billing.catappult.internal.CatappultTransaction
import games.my.mrgs.billing.internal.BillingProduct
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResultV2
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import payments.PaymentsServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    /**
     * The singleton keeps its base and listener between tests, so start gives it a new Recorder
     * each time through startListening.
     */
    private val billing = MRGSBilling.getInstance()
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server, and
     * stop closes it.
     */
    private val server = PaymentsServer()
    private lateinit var recorder: Recorder
    private lateinit var activity: Activity

    @Before
    fun start() {
        // The host is set before the SDK starts, so the start can read this server's url.
        System.setProperty("mrgs.host", server.url)
        recorder = startListening()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() {
        AptoideBillingClient.paid = false
        server.close()
    }

    private fun buy(product: Any?, userId: String = "player-1", promoCode: String? = null) =
        billing.launchPurchase(activity, PurchaseRequest(product as BillingProduct, userId, PurchaseRequest.Params(promoCode)))

    /**
     * recorder.load returns [products, unavailable ids]. single() throws when the store returned
     * nothing, for example when an id is asked under a type that the catalog does not give it.
     */
    private fun product(id: String, type: String) = (recorder.load(id to type)[0] as List<*>).single()

    /**
     * The first value of a "failed" result is the MRGSError, as Recorder.onPurchaseFailed records
     * it.
     */
    private fun failure(): MRGSError = recorder.take("failed")[0] as MRGSError

    @Test
    fun paidPurchaseIsValidatedConsumedAndCompleted() {
        AptoideBillingClient.paid = true
        // With no current user, the "buyer-7" in the validation body can only come from the
        // PurchaseRequest.
        MRGSUsers.getInstance().currentUserId = null
        val gold = product("gold_100", "cons")
        buy(gold, "buyer-7", "SPRING")

        val (product, transaction) = recorder.take("completed")
        assertSame(gold, product)
        // single() also checks that the purchase was validated exactly once.
        val body = server.received.single()
        val productParams = body.getJSONObject("productParams")
        // gold_100 has priceMicros 990000, which is sent as 990000 / 1,000,000 = 0.99. createTime
        // below is purchaseTime in seconds, not milliseconds.
        assertEquals(0.99, productParams.getDouble("price"), 1e-9)
        assertEquals("EUR", productParams.getString("currency"))
        assertEquals((transaction as Transaction).purchaseTime() / 1000, productParams.getLong("createTime"))
        // A "cons" purchase is validated for the user and promo code saved at launch.
        assertEquals("buyer-7", body.getJSONObject("user").getString("userId"))
        assertEquals("SPRING", body.getString("promocode"))
        assertEquals(transaction.orderId(), body.getString("transactionId"))

        // After completion the purchase has been consumed, so the owned list is empty.
        billing.queryPurchasesAsync()
        assertEquals(listOf(emptyList<Any>()), recorder.take("owned"))
    }

    @Test
    fun unpaidStoreEndsCancelledNamingTheProduct() {
        val gold = product("gold_100", "inapp")
        buy(gold)
        val (product, transaction) = recorder.take("canceled")
        assertSame(gold, product)
        assertNull(transaction)
    }

    @Test
    fun failedValidationLeavesPurchasesOwned() {
        AptoideBillingClient.paid = true
        server.close()
        val gold = product("gold_100", "inapp")
        buy(gold)
        assertEquals(MRGSBillingError.VALIDATION_FAILED, failure().code)
        buy(product("vip_month", "subs"))
        assertEquals(MRGSBillingError.VALIDATION_FAILED, failure().code)

        billing.queryPurchasesAsync()
        val owned = (recorder.take("owned")[0] as List<*>).map { it as Transaction }
        assertEquals(listOf("gold_100", "vip_month"), owned.map { it.productId() })
        assertEquals(setOf(Transaction.TransactionStatus.PURCHASED), owned.map { it.status() }.toSet())

        // The store refuses a product still owned, and the failed launch reaches the app.
        buy(gold)
        assertEquals(7, failure().code)
    }

    @Test
    fun storeResultsThatAreFailures() {
        val catappult = (billing as BillingWrapper).base as CatappultBilling
        product("gold_100", "inapp")

        // This calls the backend's store callback directly. A non-OK result that carries no
        // purchases fails with a product whose sku is "unknown".
        catappult.onPurchasesUpdated(BillingResult(2), null)
        val (error, product) = recorder.take("failed")
        assertEquals("The network connection is down", (error as MRGSError).message)
        assertEquals("unknown", (product as BillingProduct).sku)

        // An OK purchase for an id that was never loaded fails with UNKNOWN_PRODUCT.
        catappult.onPurchasesUpdated(BillingResult(0), listOf(purchase("ghost", 0, "t1")))
        assertEquals(MRGSBillingError.UNKNOWN_PRODUCT, failure().code)

        // The failure carries the purchase state that was passed, 8, as its code.
        catappult.onPurchasesUpdated(BillingResult(0), listOf(purchase("gold_100", 8, "t2")))
        assertEquals(MRGSError("MRGSBilling", 8, "Failure to consume since item is not owned"), failure())
    }

    @Test
    fun consumeFailuresReachTheApp() {
        val catappult = (billing as BillingWrapper).base as CatappultBilling
        val gold = product("gold_100", "inapp") as CatappultProduct
        val validation = ValidationResultV2(JSONObject().put("valid", true))

        // This skips launch and validation. An empty token fails before the store is asked to
        // consume.
        catappult.handleValidatedPurchase(gold, CatappultTransaction(purchase("gold_100", 0, "")), validation)
        assertEquals("consumeAsync with error: purchase token is empty", failure().message)

        catappult.handleValidatedPurchase(gold, CatappultTransaction(purchase("gold_100", 0, "not-owned")), validation)
        assertEquals(8, failure().code)
    }

    @Test
    fun freeTrialOnlyWhileTheSubscriptionsTrialLasts() {
        AptoideBillingClient.paid = true
        for ((id, freeTrial) in listOf("vip_month" to true, "beta_pass" to false)) {
            buy(product(id, "subs"))
            // The values of a "completed" result are product, transaction, validation.
            val transaction = recorder.take("completed")[1] as Transaction
            assertEquals(freeTrial, JSONObject(transaction.originalJson()).getBoolean("freeTrial"))
        }
    }

    @Test
    fun appUpdateFollowsTheCatalog() {
        val catappult = (billing as BillingWrapper).base as CatappultBilling
        // The sample catalog's version code is 2, above the installed 1.
        catappult.checkAppUpdate { recorder.record("update", it) }
        assertEquals(listOf(true), recorder.take("update"))

        // latestVersionCode 1 is not above the installed 1, so the strict comparison gives false.
        val catalog = File.createTempFile("catalog", ".json").apply { writeText("""{"latestVersionCode": 1, "products": []}""") }
        System.setProperty(AptoideBillingClient.CATALOG, catalog.path)
        catappult.checkAppUpdate { recorder.record("update", it) }
        assertEquals(listOf(false), recorder.take("update"))
    }

    /**
     * The order id is derived from the token. There is no purchaseTime.
     */
    private fun purchase(productId: String, state: Int, token: String) = Purchase(
        JSONObject().put("orderId", "order-$token").put("productId", productId)
            .put("purchaseState", state).put("purchaseToken", token).toString()
    )
}
