/*
 * What the tests and the example share: the app's side of the SDK's start (the host told that the
 * app is installed, from the store, as on a device), a listener that keeps each billing result, and
 * a wait that runs the main looper until a result has come.
 */
package games.my.mrgs.billing.catappult

import android.content.pm.PackageInfo
import android.os.Looper
import com.aptoide.sdk.billing.AptoideBillingClient
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.BillingListener
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.internal.BillingProduct
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResultV2
import games.my.mrgs.utils.MRGSPair
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

val app = RuntimeEnvironment.getApplication()!!

/**
 * Starts the SDK as an app does, with catalog as the store's.
 */
fun startSdk(
    platform: MRGSPlatform = MRGSPlatform.CATAPPULT,
    catalog: String = "stubs/catalog.json",
    sdkParams: MutableMap<Class<out MRGSModuleParams>, MRGSModuleParams> = mutableMapOf(),
    xmlParams: MutableMap<String, JSONObject> = catappultSection("test-key")
) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        packageName = app.packageName
        versionName = "1.0"
        longVersionCode = 1
    })
    packageManager.setInstallSourceInfo(app.packageName, "cm.aptoide.pt", "cm.aptoide.pt")
    System.setProperty(AptoideBillingClient.CATALOG, catalog)
    MRGService.start(app, MRGServiceParams("test-app", platform), sdkParams, xmlParams)
}

fun catappultSection(key: String?) =
    mutableMapOf("CatappultBilling" to JSONObject().apply { key?.let { put("base64PublicKey", it) } })

/**
 * Keeps each billing result as a name and its values, in the order they came.
 */
class Recorder : BillingListener {
    private val events = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    fun record(name: String, vararg values: Any?) {
        events.add(name to values.toList())
    }

    fun take(name: String): List<Any?> = takeAny(name).second

    /**
     * Runs the main looper until a result of one of these names has come, and takes the first.
     */
    fun takeAny(vararg names: String): Pair<String, List<Any?>> {
        val end = System.nanoTime() + Duration.ofSeconds(10).toNanos()
        while (true) {
            events.firstOrNull { it.first in names }?.let {
                events.remove(it)
                return it
            }
            check(System.nanoTime() < end) { "no ${names.joinToString()} result within 10 s; got $events" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Loads the (productId, type) pairs and returns the products, then the ids the store lacks.
     */
    fun load(vararg products: Pair<String, String>): List<Any?> {
        MRGSBilling.getInstance().queryProductDetails(products.map { MRGSPair(it.first, it.second) }.toMutableSet())
        return take("loaded")
    }

    override fun onProductsLoaded(products: List<BillingProduct>, unavailableIds: List<String>) =
        record("loaded", products, unavailableIds)

    override fun onError(error: MRGSError) = record("error", error)

    override fun onPurchasesQueried(transactions: List<Transaction>) = record("owned", transactions)

    override fun onPurchaseCompleted(product: BillingProduct, transaction: Transaction, validation: ValidationResultV2) =
        record("completed", product, transaction, validation)

    override fun onPurchaseFailed(error: MRGSError, product: BillingProduct, transaction: Transaction?, validation: ValidationResultV2?) =
        record("failed", error, product, transaction, validation)

    override fun onPurchaseCanceled(product: BillingProduct, transaction: Transaction?) =
        record("canceled", product, transaction)
}

/**
 * Starts the SDK with the sample catalog and listens to billing.
 */
fun startListening(): Recorder {
    startSdk()
    return Recorder().also { MRGSBilling.getInstance().setListener(it) }
}
