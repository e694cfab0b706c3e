/*
 * Connects the shared Store billing flow to Huawei in-app purchases by turning each asynchronous
 * Huawei task into a suspending call through suspendCoroutine, or into listeners that report
 * through newEvent and updateState. Availability is checked first, then product info is fetched
 * per distribution type. Owned purchases are gathered from three separate queries, matched against
 * stored products and passed to the validator. A purchase runs in steps: purchase starts
 * PLYHuaweiActivity, onActivityReady receives that activity and launches the payment flow, and
 * onPurchaseStateChanged receives the outcome. The isSandbox flag set during the availability
 * check later changes which receipts are marked consumable, so its value depends on whether that
 * check already ran.
 */
package io.fenteno.huawei

import android.app.Activity
import android.content.Context
import com.huawei.hms.common.ApiException
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapClient
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.IsSandboxActivatedReq
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.ProductInfoReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import com.huawei.hms.iap.entity.StartIapActivityReq
import io.fenteno.billing.Store
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.network.TransactionPayment
import io.fenteno.network.TransactionProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Holds at most one PLYHuaweiActivity at a time; purchase, onActivityReady and
 * onPurchaseStateChanged share it, and onPurchaseStateChanged finishes and clears it after every
 * outcome.
 */
class HuaweiStore: Store() {

    override var type: StoreType = StoreType.HUAWEI

    override val versionCode: String = "25300"

    /**
     * Set in onActivityReady and held until a purchase outcome arrives or disconnect runs, so the
     * activity hosting the payment flow can be finished from outside it.
     */
    private var activity: PLYHuaweiActivity? = null

    // promo code url
    override val promoCodeUrl: String? = null

    // Context is resolved lazily from PLYManager
    private val contextDelegate : Lazy<Context> = lazy {
        PLYManager.context
    }
    val context : Context by contextDelegate

    /**
     * Registers this store with HuaweiActivityLinker before moving to State.Setup; no Huawei
     * service is contacted here, so the callback reports true unconditionally and real
     * availability is left to checkAvailability.
     */
    override fun connect(callback: ((Boolean) -> Unit)?) {
        HuaweiActivityLinker.setManager(this)
        updateState(State.Setup)
        callback?.invoke(true)
    }

    /**
     * Undoes connect in reverse order: state goes to Disconnected, any open purchase activity is
     * finished, and the linker registration is cleared last.
     */
    override fun disconnect() {
        updateState(State.Disconnected)
        activity?.finish()
        activity = null
        HuaweiActivityLinker.setManager(null)
    }

    /**
     * Chains two Huawei tasks: the environment check, then the sandbox query whose result sets
     * isSandbox. Returns true when the environment is ready and false on other failures. Throws
     * HuaweiAccountNotLogged when the environment check fails with an IapApiException whose status
     * code is 60050, and checkAvailability catches it.
     */
    suspend fun isAvailable(): Boolean {
        return suspendCoroutine { continuation ->
            val iapClient = Iap.getIapClient(context)
            iapClient.isEnvReady().addOnSuccessListener {
                Iap.getIapClient(context).isSandboxActivated(IsSandboxActivatedReq())
                    .addOnSuccessListener { result ->
                        isSandbox = result.isSandboxUser
                        setAvailable(true)
                        PLYLogger.d("[HuaweiServices] is available")
                        continuation.resume(true)
                    }.addOnFailureListener {
                        // Sandbox check failed, the store is still reported as available
                        continuation.resume(true)
                    }
            }.addOnFailureListener { e ->
                if (e is IapApiException) {
                    PLYLogger.w("[HuaweiServices] is not available", e)
                    val returnCode = e.status
                    if (returnCode.statusCode == 60050) {
                        continuation.resumeWithException(HuaweiAccountNotLogged())
                    } else {
                        continuation.resume(false)
                    }
                } else {
                    continuation.resume(false)
                }
            }
        }
    }

    /**
     * Turns every failure of isAvailable into false. Only a HuaweiAccountNotLogged failure raises
     * the alert, and only on a device where com.huawei.appmarket has a launch intent. The alert
     * comes after a one second pause on the main dispatcher, and because that pause runs inside
     * withContext, this call returns false only after the alert was requested.
     */
    override suspend fun checkAvailability(): Boolean {
        PLYLogger.d("Checking [HuaweiServices] availability")
        return try {
            isAvailable()
        } catch (e: Throwable) {
            if (context.packageManager.getLaunchIntentForPackage("com.huawei.appmarket") != null) {
                if(e is HuaweiAccountNotLogged) {
                    withContext(Dispatchers.Main) {
                        delay(1000)
                        openAccountNotLoggedDialog()
                    }
                }
            }

            false
        }
    }

    override suspend fun getSkuDetails(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct> {
        // Plans without a store_product_id are dropped from the request, so plans with ids [a,
        // null, b] ask for [a, b].
        val skuIds = plans.mapNotNull { it.store_product_id }
        PLYLogger.d("[HuaweiServices] Fetching app store products: $skuIds")
        val request = ProductInfoReq()
        // Both subscription kinds map to the same Huawei price type, so a single request covers
        // them.
        val priceType = when (type) {
            DistributionType.CONSUMABLE -> IapClient.PriceType.IN_APP_CONSUMABLE
            DistributionType.NON_CONSUMABLE -> IapClient.PriceType.IN_APP_NONCONSUMABLE
            DistributionType.RENEWING_SUBSCRIPTION,
            DistributionType.NON_RENEWING_SUBSCRIPTION -> IapClient.PriceType.IN_APP_SUBSCRIPTION
        }
        request.priceType = priceType
        request.productIds = skuIds

        // A failed query still returns normally with an empty list; callers can tell it apart from
        // finding no products only through the InAppNotAvailable event sent just before.
        return suspendCoroutine { continuation ->
            Iap.getIapClient(context).obtainProductInfo(request)
                .addOnSuccessListener { result ->
                    PLYLogger.d("[HuaweiServices] Found products: ${result.productInfoList}")
                    continuation.resume(result.productInfoList.map { HuaweiProduct.fromProduct(it) })
                }.addOnFailureListener { e ->
                    if (e is IapApiException) {
                        PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
                    }
                    PLYLogger.e("[HuaweiServices] Error fetching app store products: $skuIds", e)
                    newEvent(PLYEvent.InAppNotAvailable(e))
                    continuation.resume(emptyList())
                }
        }
    }

    override fun restorePurchases(triedToPurchase: Boolean) {
        launch {
            // Collects receipts from the three owned-purchase queries in the order subscriptions,
            // consumables, non-consumables. Each query returns an empty list on failure, so one
            // failing type does not stop the others.
            val restoredProducts = mutableListOf<PLYPurchaseReceipt>()
            restoredProducts.addAll(restoreSubscriptions())
            restoredProducts.addAll(restoreConsumables())
            restoredProducts.addAll(restoreNonConsumables())

            // An empty result, whether nothing is owned or every query failed, reports
            // RestoreFailed and RestorationNoProducts.
            if (restoredProducts.isEmpty()) {
                newEvent(PLYEvent.RestoreFailed())
                updateState(State.RestorationNoProducts)
            } else {
                // onPurchaseStateChanged passes true for AlreadyOwned, which selects InAppRestored
                // instead of RestoreSucceeded.
                if (triedToPurchase) {
                    newEvent(PLYEvent.InAppRestored)
                } else {
                    newEvent(PLYEvent.RestoreSucceeded)
                }

                updateState(State.RestorePurchases(restoredProducts))

                PLYLogger.d("[HuaweiServices] Products purchased found: ${restoredProducts.joinToString(",") { it.productId }}")
                // Each receipt is matched to the first stored product with a plan of the same
                // store_product_id, and receipts without a match are skipped silently.
                // currentPurchase is overwritten for each receipt before its validation, and join
                // runs the validations one at a time. Only the last index is flagged
                // wasInPurchaseAction: with three receipts, only index 2 gets true, and only if it
                // matches a stored plan.
                restoredProducts.forEachIndexed { index, product ->
                    PLYManager.storage.products.firstOrNull { productStored -> productStored.plans.any { it.store_product_id == product.productId } }
                        ?.let { purchasedProduct ->
                            purchasedProduct.plans.firstOrNull { it.store_product_id == product.productId }?.let {
                                this@HuaweiStore.currentPurchase = Purchase(plan = it, product = purchasedProduct)
                                validator.validate(
                                    receipt = product,
                                    isRestored = true,
                                    wasInPurchaseAction = index == restoredProducts.lastIndex,
                                ).join()
                            }
                        }
                }
            }
        }
    }

    /**
     * Gathers and matches purchases as restorePurchases does, but sends no events, changes no
     * state, does nothing on an empty list and leaves currentPurchase untouched. Validator calls
     * are joined in sequence; an exception ends the loop for the remaining receipts and is only
     * logged.
     */
    override fun synchronizePurchases() {
        launch {
            val restoredProducts = mutableListOf<PLYPurchaseReceipt>()
            restoredProducts.addAll(restoreSubscriptions())
            restoredProducts.addAll(restoreConsumables())
            restoredProducts.addAll(restoreNonConsumables())

            if (restoredProducts.isEmpty()) {
                return@launch
            } else {
                PLYLogger.d("[HuaweiServices] Products purchased found: ${restoredProducts.joinToString(",") { it.productId }}")
                try {
                    restoredProducts.forEach { product ->
                        PLYManager.storage.products.firstOrNull { productStored -> productStored.plans.any { it.store_product_id == product.productId } }
                            ?.let { purchasedProduct ->
                                purchasedProduct.plans.firstOrNull { it.store_product_id == product.productId }
                                    ?.let {
                                        validator.synchronize(
                                            receipt = product,
                                            product = purchasedProduct,
                                        ).join()
                                    }
                            }
                    }
                } catch (ex: Exception) {
                    PLYLogger.e("Unable to sync purchases", ex)
                }
            }
        }
    }

    suspend fun restoreSubscriptions(): List<PLYPurchaseReceipt> {

        return suspendCoroutine { continuation ->

            val request = OwnedPurchasesReq()
            request.priceType = IapClient.PriceType.IN_APP_SUBSCRIPTION

            Iap.getIapClient(context).obtainOwnedPurchases(request)
                .addOnSuccessListener { result ->
                    val purchases = result.inAppPurchaseDataList
                        .mapNotNull {
                            try {
                                InAppPurchaseData(it)
                            } catch (ex: Exception) {
                                null
                            }
                        }.filter { it.isSubValid }

                    // Subscription receipts keep their subscriptionId and are marked consumable
                    // only when purchaseType is 0.
                    continuation.resume(purchases.map {
                        PLYPurchaseReceipt(
                            productId = it.productId,
                            purchaseToken = it.purchaseToken,
                            subscriptionId = it.subscriptionId,
                            isConsumable = it.purchaseType == 0
                        )
                    })

                }.addOnFailureListener { e ->
                    if (e is IapApiException) {
                        PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
                    }
                    PLYLogger.e("[HuaweiServices] Error fetching bought products")
                    continuation.resume(emptyList())
                }
        }
    }

    /**
     * Parses as restoreSubscriptions does but keeps only entries whose consumptionState is 0;
     * every resulting receipt is marked consumable and carries no subscriptionId.
     */
    suspend fun restoreConsumables(): List<PLYPurchaseReceipt> {

        return suspendCoroutine { continuation ->

            val request = OwnedPurchasesReq()
            request.priceType = IapClient.PriceType.IN_APP_CONSUMABLE

            Iap.getIapClient(context).obtainOwnedPurchases(request)
                .addOnSuccessListener { result ->
                    val purchases = result.inAppPurchaseDataList.mapNotNull {
                        try {
                            InAppPurchaseData(it)
                        } catch (ex: Exception) {
                            null
                        }
                    }.filter { it.consumptionState == 0 }

                    continuation.resume(purchases.map {
                        PLYPurchaseReceipt(
                            productId = it.productId,
                            purchaseToken = it.purchaseToken,
                            isConsumable = true
                        )
                    })

                }.addOnFailureListener { e ->
                    if (e is IapApiException) {
                        PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
                    }
                    PLYLogger.e("[HuaweiServices] Error fetching bought products")
                    continuation.resume(emptyList())
                }
        }
    }

    /**
     * Unlike the other two queries, applies no filter after parsing. isConsumable copies
     * isSandbox, so in a sandbox session owned non-consumables come back as consumable receipts.
     */
    suspend fun restoreNonConsumables(): List<PLYPurchaseReceipt> {

        return suspendCoroutine { continuation ->

            val request = OwnedPurchasesReq()
            request.priceType = IapClient.PriceType.IN_APP_NONCONSUMABLE

            Iap.getIapClient(context).obtainOwnedPurchases(request)
                .addOnSuccessListener { result ->
                    val purchases = result.inAppPurchaseDataList.mapNotNull {
                        try {
                            InAppPurchaseData(it)
                        } catch (ex: Exception) {
                            null
                        }
                    }

                    continuation.resume(purchases.map {
                        PLYPurchaseReceipt(
                            productId = it.productId,
                            purchaseToken = it.purchaseToken,
                            isConsumable = isSandbox
                        )
                    })

                }.addOnFailureListener { e ->
                    if (e is IapApiException) {
                        PLYLogger.e("[HuaweiServices] Error code: ${e.statusCode}", e)
                    }
                    PLYLogger.e("[HuaweiServices] Error fetching bought products")
                    continuation.resume(emptyList())
                }
        }
    }

    /**
     * Sends InAppPurchasing and only starts PLYHuaweiActivity; the Huawei payment request itself
     * is built later in onActivityReady from currentPurchase. If the activity cannot start, the
     * state becomes Error(-1) and no purchase-failed event is sent.
     */
    override fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct) {
        super.purchase(activity, plan, product)

        PLYLogger.d("[HuaweiIAP] Purchasing ${plan.name}")

        PLYManager.newEvent(
            PLYEvent.InAppPurchasing(
                TransactionProperty(
                    payment = TransactionPayment(
                        productId = plan.store_product_id
                    )
                )
            )
        )

        try {
            activity.startActivity(PLYHuaweiActivity.newIntent(activity))
        } catch (ex: Exception) {
            PLYLogger.e("Unable to start internal activity for Huawei purchase", ex)
            updateState(State.Error(-1))
        }
    }

    /**
     * Maps the payment outcome to events and state. Canceled and Failed send InAppPurchaseFailed
     * with Error(-1). AlreadyOwned reports AlreadyPurchased and starts a restore with
     * triedToPurchase true. Success parses the purchase data and hands a receipt to the validator.
     * Every branch ends by finishing and dropping the held activity.
     */
    fun onPurchaseStateChanged(state: PurchaseState) {
        when (state) {
            PurchaseState.Canceled -> {
                PLYLogger.d("[HuaweiIAP] Payment Cancelled")
                newEvent(
                    PLYEvent.InAppPurchaseFailed(
                        PLYError.PaymentCancelled
                    )
                )
                updateState(State.Error(-1).apply { error = PLYError.PaymentCancelled })
            }
            is PurchaseState.Failed -> {
                PLYLogger.w("[HuaweiIAP] Payment failed")
                newEvent(
                    PLYEvent.InAppPurchaseFailed(
                        PLYError.Unknown.apply {
                            message = state.message
                        }
                    )
                )
                updateState(State.Error(-1))
            }
            PurchaseState.AlreadyOwned -> {
                PLYLogger.d("[HuaweiIAP] Product already bought")
                updateState(State.AlreadyPurchased)
                restorePurchases(true)
            }
            is PurchaseState.Success -> {
                val purchaseData = try {
                     InAppPurchaseData(state.data)
                } catch (ex: Exception) {
                    PLYLogger.e("[HuaweiIAP] Purchase data not parsable", ex)
                    null
                }

                if (purchaseData != null) {
                    val purchase = PLYPurchaseReceipt(
                        productId = purchaseData.productId,
                        purchaseToken = purchaseData.purchaseToken,
                        subscriptionId = purchaseData.subscriptionId,
                        isConsumable = purchaseData.kind == 0 || (isSandbox && purchaseData.kind == 1),
                    )

                    updateState(State.ValidatePurchase(purchase))
                    // The validation job is not joined here, so the held activity is finished
                    // below without waiting for validation to end.
                    validator.validate(
                        receipt = purchase,
                        isRestored = false,
                        wasInPurchaseAction = true
                    )
                } else {
                    newEvent(
                        PLYEvent.InAppPurchaseFailed(
                            PLYError.Unknown.apply {
                                this@apply.message = "Purchase data not parsed"
                            }
                        )
                    )
                    updateState(State.Error(-1))
                }
            }
        }

        activity?.finish()
        activity = null
    }

    /**
     * Stores the activity first so a later outcome can finish it; with no currentPurchase it
     * returns without starting a payment. The price type comes from the plan's distributionType,
     * and every subscription kind falls to the subscription price type.
     */
    fun onActivityReady(activity: PLYHuaweiActivity) {
        this.activity = activity
        val purchase = currentPurchase
        val purchasedPlan = purchase?.plan ?: return

        val request = PurchaseIntentReq()
        request.productId = purchasedPlan.store_product_id
        request.priceType = when (purchasedPlan.distributionType) {
            DistributionType.CONSUMABLE -> IapClient.PriceType.IN_APP_CONSUMABLE
            DistributionType.NON_CONSUMABLE -> IapClient.PriceType.IN_APP_NONCONSUMABLE
            else -> IapClient.PriceType.IN_APP_SUBSCRIPTION
        }

        Iap.getIapClient(activity).createPurchaseIntent(request)
            .addOnSuccessListener { result ->
                // Start the Huawei IAP payment flow, result comes back with request code 666
                if (result.status.hasResolution()) {
                    result.status.startResolutionForResult(activity, 666)
                } else {
                    // A result without a resolution is routed through onPurchaseStateChanged as
                    // Failed, which also finishes the held activity.
                    PLYLogger.e("Error purchase huawei plan $purchasedPlan, no resolution")
                    onPurchaseStateChanged(PurchaseState.Failed("No resolution"))
                }
            }.addOnFailureListener { e ->
                PLYLogger.e("Error purchase huawei plan $purchasedPlan", e)
                newEvent(PLYEvent.InAppPurchaseFailed(PLYError.Unknown.apply { message = e.message }))
                // Status codes from an ApiException are passed into the error state; any other
                // exception becomes -1.
                if (e is ApiException) {
                    updateState(State.Error(e.statusCode))
                } else {
                    updateState(State.Error(-1))
                }
                activity?.finish()
                activity = null
            }
    }

    /**
     * Consumption only logs its result: failure changes no state and raises no event.
     */
    override fun consume(purchaseReceipt: PLYPurchaseReceipt) {
        val request = ConsumeOwnedPurchaseReq()
        request.purchaseToken = purchaseReceipt.purchaseToken
        Iap.getIapClient(context).consumeOwnedPurchase(request)
            .addOnSuccessListener {
                PLYLogger.internalLog("Consumed $it")
            }.addOnFailureListener {
                PLYLogger.e("Failure to consume purchase", it)
            }
    }

    override fun cancel(activity: Activity, plan: PLYPlan?) {
        val startIapActivityReq = StartIapActivityReq()
        startIapActivityReq.type = 3
        // When plan is null, no product id is set on the request.
        startIapActivityReq.subscribeProductId = plan?.store_product_id
        Iap.getIapClient(activity)
            .startIapActivity(startIapActivityReq)
            .addOnSuccessListener { startIapActivityResult ->
                // Open the Huawei subscription page
                startIapActivityResult?.startActivity(activity)
            }
            .addOnFailureListener { e ->
                PLYLogger.e("Failure to open huawei cancellation page", e)
            }
    }

    /**
     * Forwards the not-logged-in alert to the UI listener; with no listener registered, nothing is
     * shown.
     */
    fun openAccountNotLoggedDialog() {
        val message = PLYAlertMessage.HuaweiAccountNotLogged
        Fenteno.uiListener?.onAlert(message)
    }

    /**
     * Thrown only by isAvailable to mark the not-logged-in status code, so that checkAvailability
     * can tell it apart from other failures.
     */
    class HuaweiAccountNotLogged : Throwable()

    /**
     * Outcomes of the payment flow, consumed by onPurchaseStateChanged; Success carries the raw
     * purchase data string, parsed there with InAppPurchaseData, together with its signature.
     */
    sealed class PurchaseState{
        class Success(
            val data: String,
            val signature: String
        ): PurchaseState()

        class Failed(val message: String?) :
            PurchaseState()

        object Canceled : PurchaseState()
        object AlreadyOwned : PurchaseState()

    }

    companion object
}
