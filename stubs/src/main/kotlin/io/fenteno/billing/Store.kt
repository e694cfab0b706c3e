// Stand-in for the host SDK (io.fenteno.billing): the SDK's core that loads a store and drives it.
// Only the members that the Huawei store calls; the real one talks to the host's server.
package io.fenteno.billing

import android.app.Activity
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYSubscriptionOffer
import io.fenteno.ext.State
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYEventManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

abstract class Store : CoroutineScope {

    /**
     * Jobs start at once on the calling thread; coroutineContext's job has them as children, for
     * a caller that waits.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Unconfined

    abstract var type: StoreType
    abstract val promoCodeUrl: String?
    abstract val versionCode: String
    abstract var isAvailable: Boolean

    abstract fun connect(callback: ((Boolean, PLYError?) -> Unit)?)
    abstract fun disconnect()
    abstract fun isReady(): Boolean
    abstract suspend fun checkAvailability(): Boolean
    abstract suspend fun getProducts(type: DistributionType, plans: List<PLYPlan>): Collection<StoreProduct>
    abstract suspend fun getHistory(type: DistributionType): Collection<PLYPlan>
    abstract suspend fun getPurchases(): Collection<PLYPlan>
    abstract suspend fun handlePendingPurchases()
    abstract fun restorePurchases(triedToPurchaseProductId: String?, isSilent: Boolean)
    abstract fun synchronizePurchases(auto: Boolean, callback: ((PLYError?) -> Unit)?)
    abstract fun getSubscriptionOffer(plan: PLYPlan, storeOfferId: String?): PLYSubscriptionOffer?
    abstract fun storeCountry(): String?
    abstract suspend fun consume(purchaseReceipt: PLYPurchaseReceipt): Boolean
    abstract fun cancel(activity: Activity, plan: PLYPlan?)

    open fun purchase(activity: Activity, plan: PLYPlan, product: PLYProduct, offer: PLYPromoOffer?) {
        currentPurchase = Purchase(plan, product)
    }

    /** Every state the store has been put in, oldest first. */
    val states = mutableListOf<State>()

    /** Product ids that the store reported bought, oldest first. */
    val purchasedProductIds = mutableListOf<String>()

    var currentPurchase: Purchase? = null

    var isSandbox: Boolean = false

    val validator = Validator(this)

    fun updateState(state: State) {
        PLYLogger.d("[Store] State: $state")
        states += state
    }

    fun newEvent(event: PLYEvent) = PLYEventManager.newEvent(event)

    fun purchasedFromStore(productId: String) {
        purchasedProductIds += productId
    }

    data class Purchase(val plan: PLYPlan, val product: PLYProduct)

    /**
     * Stands for the host's server check: each receipt is recorded with its product and flags,
     * and the returned Job is already complete.
     */
    class Validator(private val store: Store) {

        data class Record(val receipt: PLYPurchaseReceipt, val product: PLYProduct?, val flags: List<Boolean>)

        val records = mutableListOf<Record>()

        fun validate(purchase: PLYPurchaseReceipt, isSubmitted: Boolean, isSilent: Boolean, isLast: Boolean): Job =
            record(Record(purchase, store.currentPurchase?.product, listOf(isSubmitted, isSilent, isLast)))

        fun synchronize(receipt: PLYPurchaseReceipt, product: PLYProduct, auto: Boolean): Job =
            record(Record(receipt, product, listOf(auto)))

        private fun record(record: Record): Job {
            PLYLogger.d("[Validator] Received $record")
            records += record
            return Job().apply { complete() }
        }
    }
}
