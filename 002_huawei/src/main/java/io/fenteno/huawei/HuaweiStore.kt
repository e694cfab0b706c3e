/*
 * Connects the billing Store to Huawei In-App Purchases, turning HMS IAP's success and failure
 * callbacks into coroutine results, state updates and events. connect registers this store with
 * HuaweiActivityLinker, and checkAvailability runs isEnvReady and then the sandbox check. A
 * purchase takes three steps: purchase opens PLYHuaweiActivity, onActivityReady with request code
 * 666 runs startPurchaseRequest to show Huawei's payment UI for currentPurchase, and the outcome
 * comes back as a PurchaseState in onPurchaseStateChanged, which builds a receipt for the
 * validator. The activity field holds the host screen across these steps and is cleared after an
 * outcome, a purchase-intent failure or disconnect. Restore and synchronize query owned purchases
 * for subscriptions, consumables and non-consumables separately.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsSandboxActivatedReq
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.StartIapActivityReq
import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class HuaweiStore: Store() {

    override fun storeCountry(): Nothing? = null
    override val promoCodeUrl: String? get() = null
    override var type: StoreType = StoreType.HUAWEI_APP_GALLERY
    override val versionCode: String = "36100"

    /**
     * Set in onActivityReady and used as the host for Huawei resolution screens; finished and
     * nulled once a purchase ends so a stale screen is not reused.
     */
    private var activity: PLYHuaweiActivity? = null

    /**
     * Read lazily on first use, so HuaweiAppGalleryStoreInitializer.context must be set before any
     * call that reaches Huawei services through it.
     */
    internal val context: Context by lazy { HuaweiAppGalleryStoreInitializer.context }

    /**
     * Set to true only in queryAvailability's isEnvReady success listener; isReady simply reports
     * it.
     */
    override var isAvailable = false

    /**
     * Registers this store with the linker and reports success at once without contacting Huawei;
     * availability is checked separately by checkAvailability.
     */
    override fun connect(callback: ((Boolean, PLYError?) -> Unit)?) {
        HuaweiActivityLinker.setManager(this)
        updateState(State.Setup)
        callback?.invoke(true, null)
    }

    /**
     * Moves to Disconnected first, then closes any open host activity and unregisters from the
     * linker so it no longer routes to this store.
     */
    override fun disconnect() {
        updateState(State.Disconnected)
        activity?.finish()
        activity = null
        HuaweiActivityLinker.setManager(null)
    }

    override fun isReady(): Boolean = isAvailable

    /**
     * Any failure of queryAvailability yields false, with one exception: HuaweiAccountNotLogged is
     * rethrown as PLYError.HuaweiAccountNotLogged, but only when the com.huawei.appmarket package
     * has a launch intent on the device.
     */
    override suspend fun checkAvailability(): Boolean {
        try {
            PLYLogger.d("Checking [HuaweiServices] availability")
            return queryAvailability()
        } catch (e: Throwable) {
            val launchIntent = context.packageManager.getLaunchIntentForPackage("com.huawei.appmarket")
            if (launchIntent != null && e is HuaweiAccountNotLogged) {
                throw PLYError.HuaweiAccountNotLogged
            }
            // ignored
        }

        return false
    }

    /**
     * Plans without a store_product_id are dropped, and the price type follows the distribution
     * type, with both subscription kinds and UNKNOWN sent as subscriptions. For example,
     * CONSUMABLE with plan ids ["a", null] requests ["a"] as IN_APP_CONSUMABLE. The listener
     * objects resume the continuation.
     */
    override suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct> {
        return suspendCancellableCoroutine { continuation ->
            if (continuation.isActive) {
                val productIds = plans.mapNotNull { it.store_product_id }
                PLYLogger.d("[HuaweiServices] Fetching store products: $productIds")

                val productInfoReq = ProductInfoReq().apply {
                    priceType = when (type) {
                        DistributionType.RENEWING_SUBSCRIPTION, DistributionType.NON_RENEWING_SUBSCRIPTION, DistributionType.UNKNOWN -> IapClient.PriceType.IN_APP_SUBSCRIPTION
                        DistributionType.CONSUMABLE -> IapClient.PriceType.IN_APP_CONSUMABLE
                        DistributionType.NON_CONSUMABLE -> IapClient.PriceType.IN_APP_NONCONSUMABLE
                    }
                    this.productIds = productIds
                }

                Iap.getIapClient(context).obtainProductInfo(productInfoReq)
                    .addOnSuccessListener(ProductsSuccessListener(continuation))
                    .addOnFailureListener(ProductsFailureListener(productIds, this, continuation))
            }
        }
    }

    override suspend fun getPurchases(): Collection<PLYPlan> {
        return emptyList()
    }

    override suspend fun handlePendingPurchases() {
        return
    }

    /**
     * Queries the owned purchase record with the subscription price type, whatever type is passed;
     * the listener objects resume the continuation.
     */
    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan> {
        return suspendCancellableCoroutine { continuation ->
            if (continuation.isActive) {
                val ownedPurchasesReq = OwnedPurchasesReq().apply {
                    priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
                }

                Iap.getIapClient(context).obtainOwnedPurchaseRecord(ownedPurchasesReq)
                    .addOnSuccessListener(HistorySuccessListener(continuation))
                    .addOnFailureListener(HistoryFailureListener(continuation))
            }
        }
    }

    /**
     * Only logs, emits InAppPurchasing and opens PLYHuaweiActivity; the Huawei purchase request
     * itself starts later from onActivityReady. If the activity cannot be started, the state
     * becomes Error(-1).
     */
    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct) {
        super.purchase(activity, plan, product)

        PLYLogger.d("[HuaweiIAP] Purchasing ${plan.name}")
        PLYManager.newEvent(
            PLYEvent.InAppPurchasing(vendorId = plan.vendorId)
        )

        try {
            activity.startActivity(
                PLYHuaweiActivity.newIntent(activity)
            )
        } catch (e: Exception) {
            PLYLogger.e("Unable to start internal activity for Huawei purchase", e)
            updateState(State.Error(-1))
        }
    }

    /**
     * Outcomes of the Huawei payment screen, fed into onPurchaseStateChanged.
     */
    sealed class PurchaseState {
        class Success(val data: String, signature: String): PurchaseState()
        class Failed(val message: String?): PurchaseState()
        object AlreadyOwned: PurchaseState()
        object Canceled: PurchaseState()
    }

    /**
     * Maps a payment outcome to state and events. A parsable Success reports its productId and
     * sends a receipt to validation. Unparsable data, Failed and Canceled each emit
     * InAppPurchaseFailed with the current plan's vendorId. AlreadyOwned switches to
     * AlreadyPurchased and starts a non-silent restore.
     */
    fun onPurchaseStateChanged(state: PurchaseState) {
        when (state) {
            is PurchaseState.Success -> {
                val purchaseData = try {
                    InAppPurchaseData(state.data)
                } catch (e: Exception) {
                    PLYLogger.e("[HuaweiIAP] Purchase data not parsable", e)
                    null
                }
                purchaseData?.productId?.let { purchasedFromStore(it) }

                if (purchaseData != null) {
                    // Consumption is requested for kind 0, or for kind 1 only in sandbox. Kind 1
                    // gives true with isSandbox set and false without it, and any other kind gives
                    // false.
                    val shouldConsume = purchaseData.kind == 0 || (isSandbox && purchaseData.kind == 1)

                    val purchase = PLYPurchaseReceipt(
                        purchaseData.productId,
                        purchaseData.purchaseToken,
                        subscriptionId = purchaseData.subscriptionId,
                        isConsumable = shouldConsume
                    )

                    updateState(State.ValidatePurchase(purchase))
                    validator.validate(purchase, false, false, true)
                } else {
                    val purchaseError = PLYError.Unknown().apply {
                        message = "Purchase data not parsed"
                    }
                    newEvent(PLYEvent.InAppPurchaseFailed(error = purchaseError, vendorId = currentPurchase?.plan?.vendorId))
                    updateState(State.Error(-1))
                }
            }
            is PurchaseState.Failed -> {
                PLYLogger.w("[HuaweiIAP] Payment failed")
                val purchaseError = PLYError.Unknown().apply {
                    message = state.message
                }
                newEvent(PLYEvent.InAppPurchaseFailed(error = purchaseError, vendorId = currentPurchase?.plan?.vendorId))
                updateState(State.Error(-1))
            }
            PurchaseState.AlreadyOwned -> {
                PLYLogger.d("[HuaweiIAP] Product already bought")
                updateState(State.AlreadyPurchased)
                // Passes the current plan's vendorId as the restore target; it is null when there
                // is no current purchase.
                restorePurchases(currentPurchase?.plan?.vendorId, false)
            }
            PurchaseState.Canceled -> {
                PLYLogger.d("[HuaweiIAP] Payment Cancelled")
                newEvent(PLYEvent.InAppPurchaseFailed(error = PLYError.PaymentCancelled, vendorId = currentPurchase?.plan?.vendorId))
                // Attaches PaymentCancelled to the error state so observers can tell a cancel
                // apart from a generic -1 failure.
                updateState(State.Error(-1).apply {
                    this.error = PLYError.PaymentCancelled
                })
            }
        }

        // Every branch reaches this point, so the host activity is closed once per outcome.
        activity?.finish()
        activity = null
    }

    override fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean) {
        // Runs RestorePurchasesBlock in a new coroutine, so the call returns before the restore
        // finishes.
        launch(block = RestorePurchasesBlock(this, isSilent, triedToPurchaseProductId))
    }

    /**
     * Collects owned subscriptions, consumables and non-consumables one category after another. If
     * all three are empty it returns without further work.
     */
    override fun synchronizePurchases(auto: Boolean, callback: ((error: PLYError) -> Unit)?) {
        launch {
            val purchases = mutableListOf<PLYPurchaseReceipt>()
            purchases.addAll(restoreSubscriptions())
            purchases.addAll(restoreConsumables())
            purchases.addAll(restoreNonConsumables())

            if (purchases.isEmpty()) {
                return@launch
            }

            PLYLogger.d("[HuaweiServices] Products purchased found: ${purchases.joinToString(",", transform = SynchronizeLabel)}")

            try {
                purchases.forEach { purchase ->
                    val plan = PLYManager.storage.products.firstOrNull { product -> product.plans.any { plan -> plan.store_product_id == purchase.productId } }

                    plan?.let {
                        val validateJob = validator.synchronize(purchase, plan, false)

                        // Joining each job before the next receipt makes the synchronizations run
                        // one at a time in list order.
                        validateJob.join()
                    }

                }

            } catch (e: Exception) {
                // An exception here stops the remaining receipts; the exception is only logged.
                PLYLogger.e("Unable to sync purchases", e)
            }
        }
    }

    fun onActivityReady(activity: PLYHuaweiActivity, requestCode: Int) {
        // Stored before dispatch because both requests use this activity as the host for their
        // resolution screens; other request codes only store it.
        this.activity = activity
        when (requestCode) {
            // purchase request
            666 -> startPurchaseRequest()
            // HMS update request
            667 -> startUpdateRequest()
        }
    }

    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        // withTimeout throws TimeoutCancellationException after 5000 ms rather than returning
        // false, so callers see an exception on a slow consume.
        return withTimeout(5000) {
            suspendCancellableCoroutine(ConsumeWithTimeoutBlock(purchaseReceipt, this@HuaweiStore))
        }
    }

    private fun startUpdateRequest() {
        // Returns silently when queryAvailability has not stored a resolvable exception; uses the
        // same 667 code that onActivityReady dispatches on.
        val huaweiUpdateInfo = HuaweiActivityLinker.getResolvableApiException() ?: return
        try {
            huaweiUpdateInfo.startResolutionForResult(activity, 667)
        } catch (e: IntentSender.SendIntentException) {
            PLYLogger.e("Unable to start update request for Huawei HMS", e)
        }
    }

    /**
     * Does nothing when there is no current purchase plan. Any plan type other than the two
     * one-time kinds is requested as a subscription.
     */
    private fun startPurchaseRequest() {
        currentPurchase?.plan?.let { plan ->
            val req = PurchaseIntentReq().apply {
                productId = plan.store_product_id
                priceType = when(plan.type) {
                    DistributionType.NON_CONSUMABLE -> IapClient.PriceType.IN_APP_NONCONSUMABLE
                    DistributionType.CONSUMABLE -> IapClient.PriceType.IN_APP_CONSUMABLE
                    else -> IapClient.PriceType.IN_APP_SUBSCRIPTION
                }
            }

            Iap.getIapClient(activity).createPurchaseIntent(req)
                .addOnSuccessListener { result ->
                    if (result.status.hasResolution()) {
                        // Opens Huawei's payment UI with request code 666; the result is delivered
                        // back through a PurchaseState, not this listener.
                        result.status.startResolutionForResult(activity, 666)
                    } else {
                        PLYLogger.e("Error purchase huawei plan $plan, no resolution")
                        onPurchaseStateChanged(PurchaseState.Failed("No resolution"))
                    }
                }
                .addOnFailureListener { e ->
                    PLYLogger.e("Error purchase huawei plan $plan", e)
                    newEvent(PLYEvent.InAppPurchaseFailed(error = PLYError.Unknown().apply { message = e.message }, vendorId = plan.vendorId))

                    // Uses the HMS status code as the error code when it is available, and -1
                    // otherwise.
                    if (e is ApiException) {
                        updateState(State.Error(e.statusCode))
                    } else {
                        updateState(State.Error(-1))
                    }

                    activity?.finish()
                    activity = null
                }
        }
    }

    /**
     * Works in two stages: isEnvReady, then isSandboxActivated, whose listeners receive this store
     * and resume the continuation. isAvailable is set before the sandbox check, so it stays true
     * even if that second query fails.
     */
    private suspend fun queryAvailability(): Boolean {
        return suspendCancellableCoroutine { continuation ->
            Iap.getIapClient(context).isEnvReady()
                .addOnSuccessListener { result ->
                    isAvailable = true

                    PLYLogger.d("[HuaweiServices] is available")

                    val req = IsSandboxActivatedReq()
                    Iap.getIapClient(context).isSandboxActivated(req)
                        .addOnSuccessListener(SandboxActivatedSuccessListener(this, continuation))
                        .addOnFailureListener(SandboxActivatedFailureListener(continuation))
                }
                .addOnFailureListener { e ->
                    when(e) {
                        is ResolvableApiException -> {
                            // Saved so that startUpdateRequest can start the resolution once
                            // PLYHuaweiActivity reports ready with code 667.
                            HuaweiActivityLinker.setResolvableApiException(e)
                            context.startActivity(PLYHuaweiActivity.newIntent(context, 667).apply {
                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // non-Activity context.
                                flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK
                            })
                            // Not available until HMS Core is updated.
                            continuation.resume(false)
                        }
                        is IapApiException -> {
                            PLYLogger.w("[HuaweiServices] is not available", e)
                            // This status is resumed as an exception so that checkAvailability can
                            // turn it into PLYError.HuaweiAccountNotLogged; every other
                            // IapApiException yields false.
                            if (e.status.statusCode == 60050) {
                                continuation.resumeWithException(HuaweiAccountNotLogged())
                            } else {
                                continuation.resume(false)
                            }
                        }
                        else -> continuation.resume(false)
                    }
                }
        }
    }

    /**
     * Lists owned subscriptions through obtainOwnedPurchases, and the listener objects resume with
     * the receipts; synchronizePurchases uses it along with the two siblings below.
     */
    internal suspend fun restoreSubscriptions(): List<PLYPurchaseReceipt> {
        return suspendCancellableCoroutine { continuation ->
            if (continuation.isActive) {
                val req = OwnedPurchasesReq().apply {
                    priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION
                }

                Iap.getIapClient(context).obtainOwnedPurchases(req)
                    .addOnSuccessListener(RestoreSubscriptionsSuccessListener(continuation))
                    .addOnFailureListener(RestoreSubscriptionsFailureListener(continuation))
            }
        }
    }

    /**
     * Same request as restoreSubscriptions with the consumable price type.
     */
    internal suspend fun restoreConsumables(): List<PLYPurchaseReceipt> {
        return suspendCancellableCoroutine { continuation ->
            if (continuation.isActive) {
                val req = OwnedPurchasesReq().apply {
                    priceType = IapClient.PriceType.IN_APP_CONSUMABLE
                }

                Iap.getIapClient(context).obtainOwnedPurchases(req)
                    .addOnSuccessListener(RestoreConsumablesSuccessListener(continuation))
                    .addOnFailureListener(RestoreConsumablesFailureListener(continuation))
            }
        }
    }

    /**
     * Same request with the non-consumable price type; its success listener also receives this
     * store.
     */
    internal suspend fun restoreNonConsumables(): List<PLYPurchaseReceipt> {
        return suspendCancellableCoroutine { continuation ->
            if (continuation.isActive) {
                val req = OwnedPurchasesReq().apply {
                    priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE
                }

                Iap.getIapClient(context).obtainOwnedPurchases(req)
                    .addOnSuccessListener(RestoreNonConsumablesSuccessListener(continuation, this))
                    .addOnFailureListener(RestoreNonConsumablesFailureListener(continuation))
            }
        }
    }

    /**
     * Opens Huawei's subscription editing page, for a specific product when a plan is given, or
     * with a null product id otherwise.
     */
    override fun cancel(activity: Activity, plan: PLYPlan?) {
        val req = StartIapActivityReq().apply {
            type = StartIapActivityReq.TYPE_SUBSCRIBE_EDIT_ACTIVITY
            subscribeProductId = plan?.store_product_id
        }

        Iap.getIapClient(activity).startIapActivity(req)
            .addOnSuccessListener {
                // The success result carries the page to show, started from the caller's activity.
                it?.startActivity(activity)
            }
            .addOnFailureListener {
                PLYLogger.e("Failure to open huawei cancellation page", it)
            }
    }

    /**
     * Raised only inside queryAvailability and translated to a PLYError by checkAvailability.
     */
    class HuaweiAccountNotLogged: Throwable()

    companion object
}
