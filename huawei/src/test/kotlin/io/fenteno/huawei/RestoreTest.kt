/*
 * Checks restorePurchases over owned purchases of all three price types. Expired subscriptions,
 * consumed consumables and unparsable records are left out. Every restored purchase emits
 * RestoreSucceeded with its plan's vendorId, or null when it has no plan. Only purchases with a
 * plan are validated, in order, with their products.
 */
package io.fenteno.huawei

import com.huawei.hms.iap.IapStandIn
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import org.junit.Assert.assertEquals
import org.junit.Test

class RestoreTest : HuaweiStoreFixture() {

    @Test
    fun `owned purchases of the three price types are restored, and those with a plan validated in turn`() {
        sell("premium.old", 1)
        IapStandIn.sandboxUser = true
        IapStandIn.own("sub.monthly")
        // subIsValid false is expected to keep this subscription record out of the restore.
        IapStandIn.owned(2).add("""{"productId":"sub.monthly","purchaseToken":"expired","subIsValid":false}""")
        IapStandIn.own("coins.100")
        // consumptionState 1 is expected to keep this consumable record out of the restore.
        IapStandIn.owned(0).add("""{"productId":"coins.100","purchaseToken":"used","consumptionState":1}""")
        IapStandIn.own("premium.unlock")
        IapStandIn.own("premium.old")
        IapStandIn.owned(1).add("{")
        // Set directly on the store, since the sandbox flag of non-consumables comes from
        // store.isSandbox.
        store.isSandbox = true

        store.restorePurchases(null, false)

        val restored = (store.states.last() as State.RestorePurchases).purchases
        // The expected order is subscriptions, then consumables, then non-consumables.
        assertEquals(listOf("sub.monthly", "coins.100", "premium.unlock", "premium.old"), restored.map { it.productId })
        // The coins receipt is expected to have isSandbox false, even though the store flag is
        // true.
        assertEquals(listOf(true, false, true, true), restored.map { it.isSandbox })
        assertEquals(
            listOf("plan_monthly", "plan_coins", "plan_premium", null).map { PLYEvent.RestoreSucceeded(it) },
            events
        )
        // premium.old has no plan, so only the first three restored purchases are validated.
        assertEquals(restored.take(3), store.validator.records.map { it.receipt })
        assertEquals(products, store.validator.records.map { it.product })
        assertEquals(listOf(true, false, false), store.validator.records.last().flags)
    }

    @Test
    fun `nothing owned fails the restore`() {
        // true is passed here, and the resulting RestorationNoProducts state carries true.
        store.restorePurchases(null, true)

        assertEquals(listOf(PLYEvent.RestoreFailed(null, null)), events)
        assertEquals(State.RestorationNoProducts(true), store.states.last())
    }
}
