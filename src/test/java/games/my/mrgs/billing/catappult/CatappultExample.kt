/*
 * The example: plays an app on Robolectric. It starts the payments server stand-in and the SDK with
 * platform CATAPPULT and the "CatappultBilling" XML section, listens to billing, then runs each job
 * on the inputs below (system properties) and prints what comes back:
 *   key                public key for the XML section      (example-public-key)
 *   products           productId:type,...                  (gold_100:cons,vip_month:subs,ghost:inapp)
 *   buy                the product to buy                  (gold_100)
 *   user               the current user, who buys          (player-1)
 *   catappult.catalog  the store stand-in's catalog file   (stubs/catalog.json)
 * Run: mvn -B test -Dtest=CatappultExample [-Dname=value ...]
 */
package games.my.mrgs.billing.catappult

import android.app.Activity
import com.aptoide.sdk.billing.AptoideBillingClient
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSUsers
import games.my.mrgs.billing.BillingWrapper
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.catappult.internal.CatappultBilling
import games.my.mrgs.billing.internal.BillingProduct
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResultV2
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import payments.PaymentsServer

@RunWith(RobolectricTestRunner::class)
class CatappultExample {
    private fun input(name: String, default: String): String = System.getProperty(name) ?: default

    @Test
    fun run() {
        PaymentsServer().use { server ->
            System.setProperty("mrgs.host", server.url)
            startSdk(
                catalog = input(AptoideBillingClient.CATALOG, "stubs/catalog.json"),
                xmlParams = catappultSection(input("key", "example-public-key"))
            )
            val billing = MRGSBilling.getInstance()
            val user = input("user", "player-1")
            MRGSUsers.getInstance().currentUserId = user
            val recorder = Recorder()
            billing.setListener(recorder)

            billing.isBillingAvailable(app) { recorder.record("available", it) }
            println("billing available: ${recorder.take("available")[0]}")

            val requested = input("products", "gold_100:cons,vip_month:subs,ghost:inapp").split(",")
                .map { it.substringBefore(":") to it.substringAfter(":") }
            val (loaded, unavailable) = recorder.load(*requested.toTypedArray())
            val products = (loaded as List<*>).map { it as BillingProduct }
            for (p in products) {
                println("product ${p.sku}: type=${p.type}, title=${p.title}, description=${p.description}, " +
                    "price=${p.price}, priceMicros=${p.priceMicros}, currency=${p.currency}")
            }
            println("not returned by the store: $unavailable")

            billing.queryPurchasesAsync()
            val owned = (recorder.take("owned")[0] as List<*>).map { it as Transaction }
            println("owned purchases: ${owned.map { "${it.productId()} (order ${it.orderId()})" }}")

            val buy = input("buy", "gold_100")
            val product = products.firstOrNull { it.sku == buy }
            if (product == null) {
                println("purchase of $buy: not loaded, so not launched")
            } else {
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                billing.launchPurchase(activity, PurchaseRequest(product, user, PurchaseRequest.Params(null)))
                val (outcome, values) = recorder.takeAny("completed", "failed", "canceled")
                // A failure says why; a completion shows the payments server's answer.
                val details = values.filter { it is MRGSError || it is ValidationResultV2 }
                println("purchase of $buy: $outcome ${details.joinToString()}".trim())
            }

            val catappult = (billing as BillingWrapper).base as CatappultBilling
            catappult.checkAppUpdate { recorder.record("update", it) }
            println("app update available: ${recorder.take("update")[0]}")
        }
    }
}
