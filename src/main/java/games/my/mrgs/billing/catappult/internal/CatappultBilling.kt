/*
 * Connects an Aptoide billing client and routes store results into the shared BaseBilling purchase
 * flow. The public entry points (availability, product query, purchase query and purchase launch)
 * each wrap their work in a Runnable. If the client is ready, the Runnable runs on the UI thread
 * at once. Otherwise it waits in pendingTasks while connectToService starts a connection, and
 * onBillingSetupFinished drains the queue. A store purchase goes from onPurchasesUpdated to
 * handlePurchases, then to completePurchase in the base class, then to handleValidatedPurchase,
 * which consumes it and calls finishPurchase. buildRequest supplies the server validation POST,
 * and pendingRequest remembers the last launched request so cancels and failures without purchases
 * can still name a product.
 */
package games.my.mrgs.billing.catappult.internal

import android.app.Activity
import android.content.Context

import com.aptoide.sdk.billing.AptoideBillingClient
import com.aptoide.sdk.billing.BillingFlowParams
import com.aptoide.sdk.billing.BillingResult
import com.aptoide.sdk.billing.ConsumeParams
import com.aptoide.sdk.billing.Purchase
import com.aptoide.sdk.billing.PurchasesUpdatedListener
import com.aptoide.sdk.billing.ResponseCode
import com.aptoide.sdk.billing.listeners.AptoideBillingClientStateListener

import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.catappult.MRGSCatappultBillingParams
import games.my.mrgs.billing.internal.BaseBilling
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.billing.internal.ValidationResultV2
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.optional.Consumer

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONException
import org.json.JSONObject

/**
 * The class is the client's purchase listener and also its connection-state listener, so store
 * results and setup results come back into this object.
 */
internal class CatappultBilling(context: Context, params: MRGSCatappultBillingParams) :
    BaseBilling<CatappultProduct, CatappultTransaction>("catappult"), PurchasesUpdatedListener, AptoideBillingClientStateListener {

    private val appContext = context
    /**
     * Set while a startConnection is in flight so repeated calls don't start a second one. It is
     * cleared on setup finish and on disconnect. It is volatile because the executor thread and
     * client callbacks write it while callers read it.
     */
    @Volatile
    private var connecting: Boolean = false
    /**
     * True only after a setup result with response code 0. It is reset to false on disconnect.
     */
    @Volatile
    private var connected: Boolean = false
    /**
     * A single background thread, so startConnection never runs on the caller's thread and
     * connection attempts run one at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Runnables deferred until the next setup result, or until connectToService finds setup already
     * finished. They are drained whatever that result is, so a queued task can run while the client
     * is still not ready.
     */
    private val pendingTasks: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue()

    private val billingClient: AptoideBillingClient
    /**
     * The last request whose billing flow launched with code 0. It keeps that value until the next
     * successful launch.
     */
    @Volatile
    private var pendingRequest: PurchaseRequest? = null

    init {
        MRGSLog.d("CatappultBilling init")

        val key = params.base64PublicKey
        MRGSLog.d("CatappultBilling public-key: $key")
        // Passing this to setListener makes onPurchasesUpdated receive every purchase result from
        // the client.
        billingClient = AptoideBillingClient.newBuilder(context)
            .setListener(this)
            .setPublicKey(key)
            .build()
    }

    fun connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=$connected connecting=$connecting")
        // Mid-connection this is a no-op, and any task just queued waits for the setup result
        // already on its way. When setup already finished, the queued tasks run now.
        if (!connected && !connecting) {
            connecting = true

            MRGSLog.d("MRGSBilling startConnection")
            // If startConnection throws, a result with code 6 is built and passed through
            // onBillingSetupFinished. That failure table labels 6 as a fatal error. This path
            // still resets connecting and drains queued tasks.
            executor.execute {
                try {
                    billingClient.startConnection(this@CatappultBilling)
                } catch (error: Exception) {
                    val message = "MRGSBilling connection failed: ${error.message}"
                    MRGSLog.error(message, error)
                    val result = BillingResult.newBuilder()
                        .setResponseCode(ResponseCode.ERROR.value)
                        .setDebugMessage(message)
                        .build()
                    onBillingSetupFinished(result)
                }
            }
        } else if (connected) {
            while (!pendingTasks.isEmpty()) {
                val task = pendingTasks.poll() ?: break
                ThreadUtils.runOnUiThread(task)
            }
        }
    }

    override fun isBillingAvailable(context: Context): Boolean {
        return isReady()
    }

    fun isReady(): Boolean {
        // Both flags must agree. After a disconnect, connected is false even if the client itself
        // still reports ready.
        val res = connected && billingClient.isReady
        MRGSLog.d("MRGSBilling isBillingAvailable: $res")
        return res
    }

    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected")
        // Both flags are cleared so the next connectToService call is not skipped.
        connecting = false
        connected = false
        val service = MRGService.getInstance()
        // It reconnects only while the app is active. Otherwise the next queued request starts the
        // connection.
        if (service.isAppActive) {
            connectToService()
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        // Any nonzero response code leaves the client unavailable for later readiness checks.
        connected = billingResult.responseCode == ResponseCode.OK.value

        if (!connected) {
            MRGSLog.d("MRGSBilling can not connect to billing service, responseCode: ${billingResult.responseCode}")
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished")
        }

        // Each task is taken off the queue and posted to the UI thread in the order it was added.
        while (!pendingTasks.isEmpty()) {
            val task = pendingTasks.poll() ?: break
            ThreadUtils.runOnUiThread(task)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (val responseCode = billingResult.responseCode) {
            ResponseCode.OK.value -> {
                BillingMetrics.logPurchasedEvent()
                // a successful result without purchases is left unhandled
                if (purchases != null) {
                    handlePurchases(purchases)
                }
            }
            // Code 1 is a cancel. Each returned purchase is reported with its catalog product, or
            // a bare BillingProduct for unknown IDs. With no purchases, the product comes from
            // pendingRequest, or a placeholder named "unknown".
            ResponseCode.USER_CANCELED.value -> {
                BillingMetrics.logCanceledEvent()
                if (purchases != null && purchases.isNotEmpty()) {
                    for (purchase in purchases) {
                        val productId = purchase.products.first()
                        val product = findProduct(productId) ?: BillingProduct(productId)
                        onPurchaseCanceled(product, CatappultTransaction(purchase))
                    }
                } else {
                    val product = pendingRequest?.product ?: BillingProduct("unknown")
                    onPurchaseCanceled(product, null)
                }
            }
            else -> {
                BillingMetrics.logFailedEvent()
                // Turns the response code into a readable reason. Unlisted codes keep their
                // number, so code 4 gives "Unknown error, response code: 4".
                val reason = when (responseCode) {
                    1 -> "User pressed back or canceled a dialog"
                    2 -> "The network connection is down"
                    3 -> "This billing API version is not supported for the type requested"
                    5 -> "Invalid arguments provided to the API"
                    6 -> "Fatal error during the API action"
                    7 -> "Failure to purchase since item is already owned"
                    8 -> "Failure to consume since item is not owned"
                    else -> "Unknown error, response code: ${responseCode}"
                }
                reportFailure(responseCode, reason, purchases)
            }
        }
    }

    /**
     * When ready, the callback fires at once on the caller's thread. Otherwise the task reads
     * isReady when it finally runs, so a failed connection reports false.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        if (isReady()) {
            callback?.onAvailable(isReady())
        } else {
            val availableTask = Runnable {
                dispatchAvailable(callback, this)
            }
            // Readiness is checked again here. If setup finished since the first check, the task
            // is posted directly and not left in the queue.
            if (isReady()) {
                ThreadUtils.runOnUiThread(availableTask)
            } else {
                pendingTasks.add(availableTask)
                connectToService()
            }
        }
    }

    override fun queryProductDetails(items: MutableSet<MRGSPair<String, String>>) {
        // The query itself runs on the UI thread once the client is ready or the queue is drained.
        val queryTask = Runnable {
            queryProductDetails(this, items)
        }
        if (isReady()) {
            ThreadUtils.runOnUiThread(queryTask)
        } else {
            pendingTasks.add(queryTask)
            connectToService()
        }
    }

    override fun queryPurchasesAsync() {
        // The task is posted to the UI thread and then hands the query to a background thread, so
        // the collector never runs on the UI thread.
        val queryTask = Runnable {
            ThreadUtils.invokeInBackground {
                queryPurchasesAsync(this)
            }
        }
        if (isReady()) {
            ThreadUtils.runOnUiThread(queryTask)
        } else {
            pendingTasks.add(queryTask)
            connectToService()
        }
    }

    override fun launchPurchase(activity: Activity, request: PurchaseRequest) {
        // The cast throws if the request carries a product of another billing type.
        val product = request.product as CatappultProduct
        val productId = request.productId()

        val purchaseTask = Runnable {
            launchPurchase(activity, product, request, productId)
        }
        if (isReady()) {
            ThreadUtils.runOnUiThread(purchaseTask)
        } else {
            pendingTasks.add(purchaseTask)
            connectToService()
        }
    }

    override fun handleValidatedPurchase(product: CatappultProduct, transaction: CatappultTransaction, validation: ValidationResultV2) {
        // Reached after the base class has validated the purchase. Consumption runs in the
        // background, and success or failure comes back through onConsumeResult.
        ThreadUtils.invokeInBackground {
            consumePurchase(transaction, this, product, validation)
        }
    }

    @Throws(JSONException::class)
    override fun buildRequest(product: CatappultProduct, transaction: CatappultTransaction): HttpRequest {
        // The product ID is taken from the purchase's first product, not from the product
        // argument.
        val productId = transaction.purchase.products.first()

        val productJson = JSONObject().apply {
            put("productId", productId)
            put("title", product.details.title)
            put("description", product.description)
            // Only productType "subs" is marked as a subscription.
            put("isSubscription", product.productType == "subs")
            try {
                // Micros are converted to units: "1990000" becomes 1.99. If parsing fails, the
                // formatted price string is sent instead and currency is left out.
                put("price", java.lang.Double.parseDouble(product.priceMicros) * 0.000001)
                put("currency", product.currency)
            } catch (error: Exception) {
                put("price", product.price)
            }
            put("quantity", 1)
            // purchaseTime is in milliseconds. Integer division gives seconds, so 5500 becomes 5.
            put("createTime", transaction.purchase.purchaseTime / 1000) // Time when order was purchased (seconds from Unix epoch)
            put("developerPayload", transaction.purchase.developerPayload)
        }

        val deviceJson = JSONObject().apply {
            put("deviceId", DeviceUtils.getDeviceIdBlocking())
            put("country", MRGSDevice.getInstance().country)
            if (DeviceUtils.hasAdvertisingId()) {
                put("idfa", DeviceUtils.getAdvertisingId())
            }
            if (DeviceUtils.hasVendorId()) {
                put("idfv", DeviceUtils.getVendorId())
            }
            put("platform", "Android")
        }

        val userJson = JSONObject().apply {
            // For "cons" products, the user ID is resolved through payloadStorage from the product
            // ID and the current user ID. An empty string stands for no user. Other types send the
            // current user ID directly.
            val userId = if (product.productType == "cons") {
                val currentUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                payloadStorage.getUserId(product.details.productId, currentUserId)
            } else {
                MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            }
            put("userId", userId)
        }

        val appJson = JSONObject().apply {
            val impl: MRGSApplicationImpl = MRGSApplication.getInstance() as MRGSApplicationImpl
            val installerSource = impl.installerAppPackage
            // The installer, version and build fields are added only when present.
            if (!installerSource.isNullOrEmpty()) {
                put("installerSource", installerSource)
            }
            impl.applicationVersion?.let {
                put("version", it)
            }
            impl.applicationBuild?.let {
                put("build", it)
            }
        }

        val bodyJson = JSONObject().apply {
            put("productParams", productJson)
            put("device", deviceJson)
            put("user", userJson)
            put("app", appJson)
            put("transactionId", transaction.purchase.orderId)
            put("purchaseToken", transaction.purchase.purchaseToken)
            // This is the promo code saved at launch for this product ID. It is sent only when one
            // was stored.
            val promocode = payloadStorage.getPromoCode(product.details.productId)
            if (promocode != null) {
                put("promocode", promocode)
            }
            if (DeviceUtils.hasAppsFlyerId()) {
                put("appsflyerId", DeviceUtils.getAppsFlyerId())
            }
        }


        val appId = MRGSApplication.getInstance().appId
        val mrgsService = MRGService.getInstance() as MRGServiceImpl
        val host = mrgsService.host
        // The endpoint depends on the service host and this app's ID.
        val url = host.paymentsCatappult(appId)

        return HttpRequest.Builder()
            .url(url)
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, bodyJson.toString()))
            .build()
    }

    /**
     * Every purchase in the list gets its own dispatchError with the same error object. With none,
     * one error is dispatched for pendingRequest's product or the "unknown" placeholder.
     */
    fun reportFailure(
        responseCode: Int,
        message: String,
        items: List<Purchase>?
    ) {
        val error = MRGSBillingError.CatappultError(responseCode, message)
        if (items != null && items.isNotEmpty()) {
            for (item in items) {
                val id = item.products.first()
                val product = findProduct(id) ?: BillingProduct(id)
                val transaction = CatappultTransaction(item)
                dispatchError(error, product, transaction, null)
            }
        } else {
            val product = pendingRequest?.product ?: BillingProduct("unknown")
            dispatchError(
                error, product, null, null
            )
        }
    }

    private fun queryProductDetails(billing: CatappultBilling, products: MutableSet<MRGSPair<String, String>>) {
        // MissingProductsCallback receives the details collected for the same (productId, type)
        // pairs. collect starts the first batch.
        ProductDetailsCollector(billing.billingClient, products).collect(MissingProductsCallback(billing, products))
    }

    private fun queryPurchasesAsync(billing: CatappultBilling) {
        // Every returned Purchase is wrapped in a CatappultTransaction, and the whole list goes to
        // onPurchasesQueried in one call.
        val purchasesConsume = Consumer<List<Purchase>> { purchases ->
            val items = ArrayList<CatappultTransaction>()
            for (purchase in purchases) {
                items.add(CatappultTransaction(purchase))
            }

            billing.onPurchasesQueried(items)
        }

        // The collector is given both product types, "inapp" and "subs". queryNextProductType
        // starts with the first.
        PurchasesCollector(billing.billingClient, arrayListOf("inapp", "subs")).apply {
            consumer = purchasesConsume
        }.queryNextProductType()
    }

    private fun launchPurchase(
        activity: Activity,
        product: CatappultProduct,
        request: PurchaseRequest,
        productId: String?
    ) {

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product.details)
            .build()

        val billingBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    productParams
                )
            )
            .setObfuscatedAccountId(request.userId())

        // Free-trial handling is considered only when the client reports the FREE_TRIALS feature
        // with code 0.
        val freeTrialsSupported = billingClient.isFeatureSupported(AptoideBillingClient.FeatureType.FREE_TRIALS.toInt()).responseCode == ResponseCode.OK.value

        var isFreeTrial = false
        if (freeTrialsSupported) {
            // Only non-inapp products are checked, and only the first subscription offer's trial
            // details are used.
            val periodEndDate = if (product.productType != "inapp") {
                val offerDetails = product.details.subscriptionOfferDetails
                if (!offerDetails.isNullOrEmpty()) {
                    offerDetails.first().trialDetails?.periodEndDate
                } else {
                    null
                }
            } else {
                null
            }
            if (periodEndDate != null) {
                isFreeTrial = try {
                    // Cuts the text after the last '+' and then after the last 'Z', so
                    // "...T10:00:00Z" becomes "...T10:00:00". The remainder is read as UTC.
                    val trimmedEndDate = periodEndDate.substringBeforeLast("+").substringBeforeLast("Z")

                    val df: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    df.timeZone = TimeZone.getTimeZone("UTC")
                    val date = df.parse(trimmedEndDate)
                    // The flag is true only if the trial end is later than now. A parse failure
                    // yields false.
                    date?.after(Date()) == true
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        }

        val billingParams = billingBuilder.setFreeTrial(isFreeTrial).build()

        // The billing flow is launched off the UI thread. Code 0 stores pendingRequest and saves
        // the user, product ID and promo code that buildRequest later reads.
        ThreadUtils.invokeInBackground {
            val result = billingClient.launchBillingFlow(activity, billingParams)
            if (result.responseCode == ResponseCode.OK.value) {
                pendingRequest = request
                payloadStorage.save(
                    product.details.productId,
                    request.userId(),
                    productId,
                    request.params().promoCode
                )
            } else {
                // A failed launch is reported without a transaction, because no purchase exists
                // yet.
                val message = "launchBillingFlow with error response code: $result"
                val error = MRGSBillingError.CatappultError(result.responseCode, message)
                dispatchError(error, product, null, null)
            }
        }
    }

    private fun consumePurchase(
        transaction: CatappultTransaction,
        billing: CatappultBilling,
        product: CatappultProduct,
        validatedV2: ValidationResultV2
    ) {
        val token = transaction.purchase.purchaseToken

        // With an empty token the client is never called. A failure is dispatched with
        // ResponseCode.ERROR's value and counted as a consuming failure.
        if (token.isNotEmpty()) {
            val params = ConsumeParams.newBuilder()
                .setPurchaseToken(token)
                .build()

            billing.billingClient.consumeAsync(params) { returnedResult, msg ->
                onConsumeResult(billing, product, transaction, validatedV2, returnedResult, msg)
            }
        } else {
            val consumeError = "consumeAsync with error: purchase token is empty"
            val error = MRGSBillingError.CatappultError(ResponseCode.ERROR.value, consumeError)
            BillingMetrics.logConsumingFailedEvent()
            billing.dispatchError(error, product, transaction, validatedV2)
        }
    }

    private fun onConsumeResult(
        billing: CatappultBilling,
        product: CatappultProduct,
        transaction: CatappultTransaction,
        validatedV2: ValidationResultV2,
        result: BillingResult,
        msg: String?
    ) {
        // Only code 0 completes the purchase. Any other code dispatches an error that keeps the
        // transaction and validation result.
        if (result.responseCode == ResponseCode.OK.value) {
            billing.finishPurchase(product, transaction, validatedV2)
        } else {
            val consumeError = "consumeAsync with error, responseCode: ${result.responseCode}"
            val error = MRGSBillingError.CatappultError(result.responseCode, consumeError)
            BillingMetrics.logConsumingFailedEvent()
            billing.dispatchError(error, product, transaction, validatedV2)
        }
    }

    private fun dispatchAvailable(
        callback: MRGSBilling.MRGSBillingAvailableCallback?,
        billing: CatappultBilling
    ) {
        // The callback always runs on the UI thread, even though pending tasks are already posted
        // there.
        ThreadUtils.runOnUiThread {
            notifyAvailable(callback, billing)
        }
    }

    private fun notifyAvailable(
        callback: MRGSBilling.MRGSBillingAvailableCallback?,
        billing: CatappultBilling
    ) {
        callback?.onAvailable(billing.isReady())
    }

    fun checkAppUpdate(callback: Consumer<Boolean>) {
        // The client's isAppUpdateAvailable is read on a background thread, and the callback is
        // invoked on that same thread.
        ThreadUtils.invokeInBackground {
            deliverAppUpdateAvailable(callback, this)
        }
    }

    private fun deliverAppUpdateAvailable(callback: Consumer<Boolean>, billing: CatappultBilling) {
        val available = billing.billingClient.isAppUpdateAvailable
        callback.accept(available)
    }

    fun handlePurchases(items: List<Purchase>) {
        // The list is copied first, so later changes to the caller's list don't affect the
        // background loop.
        val received = LinkedList<Purchase>().apply {
            addAll(items)
        }

        ThreadUtils.invokeInBackground {
            for (purchase in received) {
                val productId = purchase.products.first()
                // A purchase whose product is not in the catalog is reported as unknownProduct
                // with a bare BillingProduct. It never reaches validation.
                val product = findProduct(productId)
                val transaction = CatappultTransaction(purchase)
                if (product != null) {
                    when (purchase.purchaseState) {
                        // A purchaseState equal to ResponseCode.OK's value hands off to
                        // completePurchase, which starts validation. Any other state is turned
                        // into an error using the same reason table as onPurchasesUpdated.
                        ResponseCode.OK.value -> {
                            completePurchase(product, transaction)
                        }
                        else -> {
                            val reason = when (purchase.purchaseState) {
                                1 -> "User pressed back or canceled a dialog"
                                2 -> "The network connection is down"
                                3 -> "This billing API version is not supported for the type requested"
                                5 -> "Invalid arguments provided to the API"
                                6 -> "Fatal error during the API action"
                                7 -> "Failure to purchase since item is already owned"
                                8 -> "Failure to consume since item is not owned"
                                else -> "Unknown error, response code: ${purchase.purchaseState}"
                            }
                            val error = MRGSBillingError.MRGSBillingError(purchase.purchaseState, reason)
                            dispatchError(error, product, transaction, null)
                        }
                    }
                } else {
                    val unknownProduct = BillingProduct(productId)
                    val error = MRGSBillingError.unknownProduct(productId)
                    dispatchError(error, unknownProduct, transaction, null)
                }
            }
        }
    }
}
