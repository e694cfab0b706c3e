/*
 * Connects the billing layer's Store contract to Huawei In-App Purchases by wrapping
 * callback-based HMS tasks in suspendCancellableCoroutine so callers can suspend on them.
 * Availability is checked in two steps, isEnvReady and then isSandboxActivated, and HMS update
 * resolution goes through the helper PLYHuaweiActivity. A purchase opens that helper;
 * onActivityReady receives it with a request code, startPurchaseRequest builds the payment intent
 * from currentPurchase, and the outcome is handed to onPurchaseStateChanged, which validates the
 * receipt or reports failure and closes the helper. The shared state is the activity field and the
 * manager and resolvableApiException kept on HuaweiActivityLinker, which connect sets and
 * disconnect clears.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.common.ApiException
import com.huawei.hms.common.ResolvableApiException
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsEnvReadyResult
import com.huawei.hms.iap.entity.IsSandboxActivatedReq
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.StartIapActivityReq
import com.huawei.hms.iap.entity.StartIapActivityResult
import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class HuaweiStore : Store() {

    override var type: StoreType = StoreType.HUAWEI_APP_GALLERY

    override val promoCodeUrl: String? = null

    override val versionCode: String = "41100"

    /**
     * Resolved lazily through HuaweiStoreContext; every Iap call here that is not tied to the
     * helper activity uses it.
     */
    internal val context: Context by lazy(HuaweiStoreContext)
    /**
     * Holds the helper currently open for a purchase or update. onActivityReady sets it, and it is
     * finished and cleared after every purchase outcome, after a failed purchase-intent request,
     * and in disconnect.
     */
    var activity: PLYHuaweiActivity? = null

    /**
     * Becomes true only once isEnvReady succeeds. Nothing here sets it back to false, so isReady
     * keeps returning true after a later failed check.
     */
    override var isAvailable: Boolean = false

    /**
     * Resumed into the availability coroutine only for status 60050; checkAvailability turns it
     * into PLYError.HuaweiAccountNotLogged.
     */
    class HuaweiAccountNotLogged : Throwable()

    /**
     * Registers this store on the linker so the helper activity can reach it, then reports success
     * at once without contacting HMS; availability is checked separately by checkAvailability.
     */
    override fun connect(callback: ((Boolean, PLYError?) -> Unit)?) {
        HuaweiActivityLinker.setManager(this)

        updateState(State.Setup)
        callback?.invoke(true, null)
    }

    /**
     * Ends the session in this order: state update, helper closed, linker cleared, so the linker
     * no longer routes helper callbacks to this store.
     */
    override fun disconnect() {
        updateState(State.Disconnected)
        activity?.finish()
        activity = null
        HuaweiActivityLinker.setManager(null)
    }

    override fun isReady() = isAvailable

    /**
     * The first step only proves the environment is ready. The Boolean this returns comes from the
     * isSandboxActivated listeners, which receive the continuation and this store. Every path must
     * resume the continuation exactly once, or the caller stays suspended.
     */
    private suspend fun isAvailable(): Boolean = suspendCancellableCoroutine { continuation ->
        Iap.getIapClient(context).isEnvReady()
            .addOnSuccessListener(object : OnSuccessListener<IsEnvReadyResult> {
                override fun onSuccess(result: IsEnvReadyResult?) {

                    isAvailable = true
                    PLYLogger.d("[HuaweiServices] is available")

                    Iap.getIapClient(context)
                        .isSandboxActivated(IsSandboxActivatedReq())
                        .addOnSuccessListener(IsAvailableSuccessListener(this@HuaweiStore, continuation))
                        .addOnFailureListener(IsAvailableFailureListener(continuation))

                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {

                    // Three outcomes: a resolvable error opens the helper for an update and
                    // returns false; 60050 throws so the caller can ask for a login; every other
                    // error returns false.
                    if (exception is ResolvableApiException) {
                        // The exception is kept on the linker because only the helper activity can
                        // start its resolution. startUpdateRequest reads it back once that
                        // activity reports ready with HUAWEI_UPDATE_REQUEST.
                        HuaweiActivityLinker.resolvableApiException = exception
                        // The context need not be an Activity, and starting an activity from a
                        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK; EXCLUDE_FROM_RECENTS
                        // keeps the helper out of the recent-apps list.
                        context.startActivity(
                            PLYHuaweiActivity.newIntent(
                                context,
                                PLYHuaweiActivity.HUAWEI_UPDATE_REQUEST
                            )
                                .apply {
                                    flags =
                                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                }
                        )
                        // Not available until HMS Core is updated.
                        continuation.resume(false)
                    } else if (exception is IapApiException) {
                        // The meaning of status code 60050 is that you need to log in to your account.
                        // If you are not logged in, you can log in according to the status code
                        PLYLogger.w("[HuaweiServices] is not available", exception)
                        if (exception.status.statusCode == 60050) {
                            continuation.resumeWithException(HuaweiAccountNotLogged())
                        } else {
                            continuation.resume(false)
                        }
                    } else {
                        continuation.resume(false)
                    }
                }
            })
    }

    /**
     * Any failure maps to false, except an account-not-logged error while the AppGallery package
     * has a launch intent, which is rethrown as a PLYError. For example, 60050 with AppGallery
     * installed throws, and 60050 without it returns false. The throw sits in getOrElse, so
     * runCatching does not catch it.
     */
    override suspend fun checkAvailability() = runCatching {
        PLYLogger.d("Checking [HuaweiServices] availability")
        isAvailable()
    }.getOrElse { ex ->
        if (context.packageManager.getLaunchIntentForPackage("com.huawei.appmarket") != null
            && ex is HuaweiAccountNotLogged
        ) {
            throw PLYError.HuaweiAccountNotLogged
        }
        false
    }

    override suspend fun getProducts(
        type: DistributionType,
        plans: List<PLYPlan>
    ): Collection<StoreProduct> =
        suspendCancellableCoroutine { continuation ->

            if (continuation.isActive) {
                // Plans without a store_product_id are dropped. An empty list is still sent to
                // HMS.
                val productIds = plans.mapNotNull { it.store_product_id }

                PLYLogger.d("[HuaweiServices] Fetching store products: $productIds")

                val productInfoReq = ProductInfoReq().apply {
                    // One priceType covers the whole request, so all plans passed must share the
                    // distribution type. UNKNOWN is queried as a subscription.
                    priceType = when (type) {
                        DistributionType.CONSUMABLE -> PRICE_TYPE_CONSUMABLE
                        DistributionType.NON_CONSUMABLE -> PRICE_TYPE_NON_CONSUMABLE
                        DistributionType.NON_RENEWING_SUBSCRIPTION -> PRICE_TYPE_SUBSCRIPTION
                        DistributionType.RENEWING_SUBSCRIPTION -> PRICE_TYPE_SUBSCRIPTION
                        DistributionType.UNKNOWN -> PRICE_TYPE_SUBSCRIPTION
                    }
                    this.productIds = productIds
                }

                // The failure listener is given the requested ids and this store, in addition to
                // the continuation.
                Iap.getIapClient(context)
                    .obtainProductInfo(productInfoReq)
                    .addOnSuccessListener(GetProductsSuccessListener(continuation))
                    .addOnFailureListener(
                        GetProductsFailureListener(
                            productIds,
                            this,
                            continuation
                        )
                    )
            }
        }

    /**
     * The type argument is ignored; this always reads the subscription purchase record, not
     * current ownership.
     */
    override suspend fun getHistory(type: DistributionType): Collection<PLYPlan> =
        suspendCancellableCoroutine { continuation ->
                if (continuation.isActive) {
                    Iap.getIapClient(context)
                        .obtainOwnedPurchaseRecord(OwnedPurchasesReq().apply {
                            priceType = PRICE_TYPE_SUBSCRIPTION
                        })
                        .addOnSuccessListener(GetHistorySuccessListener(continuation))
                        .addOnFailureListener(GetHistoryFailureListener(continuation))
                }
            }

    /**
     * Returns no purchases; current ownership is read by the three restore functions below.
     */
    override suspend fun getPurchases(): Collection<PLYPlan> {
        return emptyList()
    }

    override suspend fun handlePendingPurchases() {
        // Nothing to handle for this store
    }

    /**
     * Launches on the store's scope and calls the overload whose parameters come in the order
     * (isSilent, productId). The swapped argument order selects that overload instead of recursing
     * into this one.
     */
    override fun restorePurchases(
        triedToPurchaseProductId: String?,
        isSilent: Boolean
    ) {
        launch {
            this@HuaweiStore.restorePurchases(isSilent, triedToPurchaseProductId)
        }
    }

    override fun synchronizePurchases(auto: Boolean, callback: ((PLYError?) -> Unit)?) {

        // The three queries run one after another; each suspends until its listener resumes it.
        launch {
            val receiptList: MutableList<PLYPurchaseReceipt> = mutableListOf()

            receiptList.addAll(restoreSubscriptions())
            receiptList.addAll(restoreConsumables())
            receiptList.addAll(restoreNonConsumables())

            // With nothing owned the coroutine ends here without logging or validating.
            if (receiptList.isEmpty()) {
                return@launch
            }

            PLYLogger.d("[HuaweiServices] Products purchased found: ${receiptList.joinToString(",") {
                "${it.subscriptionId} ${it.productId}"
            }}")

            try {
                // Each receipt is matched to the first stored product with a plan of the same
                // store_product_id; unmatched receipts are skipped. join makes each synchronize
                // finish before the next starts, and an exception stops the remaining receipts.
                receiptList.forEach {
                    PLYManager.storage.products
                        .firstOrNull { product -> product.plans.any { plan -> plan.store_product_id == it.productId } }
                        ?.let { foundProduct ->
                            validator.synchronize(it, foundProduct, false).join()
                        }
                }
            } catch (e: Exception) {
                PLYLogger.e("Unable to sync purchases", e)
            }
        }
    }

    /**
     * The three restore functions differ only in priceType and listeners; only the non-consumable
     * success listener also receives the store.
     */
    internal suspend fun restoreSubscriptions(): List<PLYPurchaseReceipt> {
        return suspendCancellableCoroutine { continuation ->
                if (continuation.isActive) {
                    Iap.getIapClient(context)
                        .obtainOwnedPurchases(OwnedPurchasesReq().apply {
                            priceType = PRICE_TYPE_SUBSCRIPTION
                        })
                        .addOnSuccessListener(RestoreSubscriptionsSuccessListener(continuation))
                        .addOnFailureListener(RestoreSubscriptionsFailureListener(continuation))
                }
            }
    }

    internal suspend fun restoreConsumables(): List<PLYPurchaseReceipt> {
        return suspendCancellableCoroutine { continuation ->
                if (continuation.isActive) {
                    Iap.getIapClient(context)
                        .obtainOwnedPurchases(OwnedPurchasesReq().apply {
                            priceType = PRICE_TYPE_CONSUMABLE
                        })
                        .addOnSuccessListener(RestoreConsumablesSuccessListener(continuation))
                        .addOnFailureListener(RestoreConsumablesFailureListener(continuation))
                }
            }
    }

    internal suspend fun restoreNonConsumables(): List<PLYPurchaseReceipt> {
        return suspendCancellableCoroutine { continuation ->
                if (continuation.isActive) {
                    Iap.getIapClient(context)
                        .obtainOwnedPurchases(OwnedPurchasesReq().apply {
                            priceType = PRICE_TYPE_NON_CONSUMABLE
                        })
                        .addOnSuccessListener(
                            RestoreNonConsumablesSuccessListener(
                                continuation,
                                this
                            )
                        )
                        .addOnFailureListener(RestoreNonConsumablesFailureListener(continuation))
                }
            }
    }

    override fun purchase(
        activity: Activity,
        plan: PLYPlan,
        product: PLYProduct,
        offer: PLYPromoOffer?
    ) {
        // Called before the helper opens; startPurchaseRequest later relies on
        // currentPurchase.plan.
        super.purchase(activity, plan, product, offer)
        PLYLogger.d("[HuaweiIAP] Purchasing ${plan.name}")

        // Sent before the helper starts, so it is emitted even when starting the helper fails.
        PLYEventManager.newEvent(PLYEvent.InAppPurchasing(plan.vendorId, null))

        try {
            activity.startActivity(PLYHuaweiActivity.newIntent(activity))

        } catch (e: Exception) {
            PLYLogger.e("Unable to start internal activity for Huawei purchase", e)
            updateState(State.Error(-1))
        }
    }

    override fun getSubscriptionOffer(
        plan: PLYPlan,
        storeOfferId: String?
    ): PLYSubscriptionOffer? {
        return null
    }

    override fun storeCountry(): String? {
        return null
    }

    /**
     * Outcome of the HMS payment screen. Success carries the raw purchase data and its signature;
     * onPurchaseStateChanged parses only the data.
     */
    sealed class PurchaseState {
        class Success(
            val data: String,
            val signature: String
        ) : PurchaseState()

        object AlreadyOwned : PurchaseState()

        class Failed(val message: String?) : PurchaseState()

        object Canceled : PurchaseState()
    }

    /**
     * Every branch ends by closing and clearing the helper. Canceled and AlreadyOwned are
     * singletons, so they are matched with ==.
     */
    fun onPurchaseStateChanged(state: PurchaseState) {

        if (state == PurchaseState.Canceled) {
            PLYLogger.d("[HuaweiIAP] Payment Cancelled")
            newEvent(
                PLYEvent.InAppPurchaseFailed(
                    PLYError.PaymentCancelled,
                    currentPurchase?.plan?.vendorId,
                    null
                )
            )
            // The cancel error is attached to the state, which tells a cancellation apart from the
            // other Error(-1) cases that carry no error.
            updateState(State.Error(-1).apply {
                error = PLYError.PaymentCancelled
            })

        } else if (state is PurchaseState.Failed) {
            PLYLogger.w("[HuaweiIAP] Payment failed")
            newEvent(
                PLYEvent.InAppPurchaseFailed(
                    PLYError.Unknown().apply {
                        message = state.message
                    },
                    currentPurchase?.plan?.vendorId,
                    null
                )
            )
            updateState(State.Error(-1))

        } else if (state == PurchaseState.AlreadyOwned) {
            PLYLogger.d("[HuaweiIAP] Product already bought")
            updateState(State.AlreadyPurchased)
            // A non-silent restore for the plan's store product brings the owned purchase back into
            // the validation flow, reported as InAppRestored.
            restorePurchases(currentPurchase?.plan?.store_product_id, false)

        } else if (state is PurchaseState.Success) {
            // Unparsable data gives null, which leads to the failure event further down instead of
            // throwing.
            val purchaseData = try {
                InAppPurchaseData(state.data)
            } catch (e: Exception) {
                PLYLogger.e("[HuaweiIAP] Purchase data not parsable", e)
                null
            }

            // Reported to the store only when parsing produced a product id, and before validation
            // starts.
            purchaseData?.productId?.let { purchasedFromStore(it) }

            if (purchaseData != null) {
                // Sandbox when kind is 0, or when kind is 1 and this store's isSandbox flag is
                // set. For example, kind 1 with isSandbox false gives a production receipt.
                PLYPurchaseReceipt(
                    productId = purchaseData.productId,
                    subscriptionId = purchaseData.subscriptionId,
                    purchaseToken = purchaseData.purchaseToken,
                    isSandbox = purchaseData.kind == 0 || isSandbox && purchaseData.kind == 1,
                ).let { purchaseReceipt ->
                    updateState(State.ValidatePurchase(purchaseReceipt))
                    // Validated as a single, non-silent purchase that is also the last one of its
                    // batch.
                    validator.validate(
                        purchaseReceipt,
                        isSubmitted = false,
                        isSilent = false,
                        isLast = true
                    )
                }
            } else {
                newEvent(
                    PLYEvent.InAppPurchaseFailed(
                        PLYError.Unknown().apply {
                            message = "Purchase data not parsed"
                        },
                        currentPurchase?.plan?.vendorId,
                        null
                    )
                )
                updateState(State.Error(-1))
            }
        }

        // The helper also closes on AlreadyOwned, while the launched restore goes on without it.
        activity?.finish()
        activity = null
    }

    /**
     * Request codes are shared with the helpers: HUAWEI_PURCHASE_REQUEST routes to the purchase flow
     * and HUAWEI_UPDATE_REQUEST to the HMS update resolution started from isAvailable.
     */
    fun onActivityReady(activity: PLYHuaweiActivity, requestCode: Int) {
        // Stored before dispatch because both request handlers use this.activity. An unknown
        // request code only stores it.
        this.activity = activity

        when (requestCode) {
            PLYHuaweiActivity.HUAWEI_PURCHASE_REQUEST -> {
                startPurchaseRequest()
            }
            PLYHuaweiActivity.HUAWEI_UPDATE_REQUEST -> {
                // Launch update from huawei app gallery
                startUpdateRequest()
            }
        }
    }

    private fun startUpdateRequest() {

        // Does nothing if no resolvable exception was stored. A SendIntentException is only logged
        // and the helper stays open.
        HuaweiActivityLinker.resolvableApiException?.let {
            try {
                // Reuses the update request code so the result comes back under the same code.
                it.startResolutionForResult(activity, PLYHuaweiActivity.HUAWEI_UPDATE_REQUEST)
            } catch (ex: IntentSender.SendIntentException) {
                PLYLogger.e("Unable to start update request for Huawei HMS", ex)
            }
        }
    }

    private fun startPurchaseRequest() {
        // Without a current plan nothing is requested and the helper stays open. Plan types
        // outside the four listed are requested as subscriptions.
        currentPurchase?.plan?.let { plan ->
            Iap.getIapClient(activity).createPurchaseIntent(
                PurchaseIntentReq().apply {
                    productId = plan.store_product_id
                    priceType = when (plan.type) {
                        DistributionType.RENEWING_SUBSCRIPTION -> PRICE_TYPE_SUBSCRIPTION
                        DistributionType.NON_RENEWING_SUBSCRIPTION -> PRICE_TYPE_SUBSCRIPTION
                        DistributionType.NON_CONSUMABLE -> PRICE_TYPE_NON_CONSUMABLE
                        DistributionType.CONSUMABLE -> PRICE_TYPE_CONSUMABLE
                        else -> PRICE_TYPE_SUBSCRIPTION
                    }
                }
            ).addOnSuccessListener { result ->
                if (result.status.hasResolution()) {
                    // Opens the HMS payment screen under the purchase request code.
                    result.status.startResolutionForResult(activity, PLYHuaweiActivity.HUAWEI_PURCHASE_REQUEST)
                } else {
                    // A missing resolution goes through the Failed path, which sends the failure
                    // event and closes the helper.
                    PLYLogger.e("Error purchase huawei plan $plan, no resolution")
                    onPurchaseStateChanged(PurchaseState.Failed("No resolution"))
                }
            }.addOnFailureListener { error ->
                PLYLogger.e("Error purchase huawei plan $plan", error)
                // This failure is reported here directly, not through onPurchaseStateChanged, so
                // it closes the helper itself.
                newEvent(PLYEvent.InAppPurchaseFailed(PLYError.Unknown().apply { message = error.message }, plan.vendorId, null))
                // An HMS ApiException passes its status code into the error state; any other
                // exception uses -1.
                if (error is ApiException) {
                    updateState(State.Error(error.statusCode))
                } else {
                    updateState(State.Error(-1))
                }
                activity?.finish()
                activity = null
            }
        }
    }

    internal companion object {
        /**
         * priceType values used by every product, ownership and purchase-intent request in this
         * class.
         */
        const val PRICE_TYPE_CONSUMABLE = 0
        const val PRICE_TYPE_NON_CONSUMABLE = 1
        const val PRICE_TYPE_SUBSCRIPTION = 2
    }

    override suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean {
        // On expiry withTimeout throws TimeoutCancellationException rather than returning false.
        return withTimeout(5000L) {
            consumeOwnedPurchase(this@HuaweiStore, purchaseReceipt)
        }
    }

    override fun cancel(activity: Activity, plan: PLYPlan?) {
        // A null plan leaves subscribeProductId null.
        val startIapActivityReq = StartIapActivityReq().apply {
            type = 3
            subscribeProductId = plan?.store_product_id
        }
        // The page opens only when HMS returns a result; failures are only logged and change no
        // state.
        Iap.getIapClient(activity).startIapActivity(startIapActivityReq)
            .addOnSuccessListener { result: StartIapActivityResult? ->
                result?.startActivity(activity)
            }.addOnFailureListener { error: Exception ->
                PLYLogger.e("Failure to open huawei cancellation page", error)
            }
    }
}
