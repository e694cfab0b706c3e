/*
 * Checks purchases from host activity to payment screen and back. Covered are a paid purchase,
 * failed, cancelled and unparsable payments, an already owned product, results that forward
 * nothing, and a product the service does not sell. Each case checks the last state, the events,
 * the validator records and whether the helper activity finished.
 */
package io.fenteno.huawei

import android.app.Activity
import com.huawei.hms.iap.IapStandIn
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PurchaseTest : HuaweiStoreFixture() {

    /**
     * Casts the last event, so a test fails with ClassCastException if the store's last event was
     * not a purchase failure.
     */
    private fun lastFailure() = events.last() as PLYEvent.InAppPurchaseFailed

    @Test
    fun `a paid purchase is validated and the helper activity closes`() {
        // Return code 0 with no message is the paid path, and leads to validation.
        val helper = buy(monthly) { IapStandIn.paymentResult(it, 0, null) }

        val receipt = (store.states.last() as State.ValidatePurchase).receipt
        assertEquals("sub.monthly", receipt.productId)
        // The receipt's token must be in owned(2), the subscription list, once the payment
        // succeeds.
        assertTrue(IapStandIn.owned(2).single().contains(receipt.purchaseToken))
        assertEquals(receipt, store.validator.records.single().receipt)
        assertEquals(products[0], store.validator.records.single().product)
        assertEquals(listOf("sub.monthly"), store.purchasedProductIds)
        // InAppPurchasing is emitted before anything else, with null as its second value.
        assertEquals(PLYEvent.InAppPurchasing("plan_monthly", null), events.first())
        assertTrue(helper.isFinishing)
    }

    @Test
    fun `failed, cancelled and unparsable payments are reported and close the helper activity`() {
        val failed = buy(coins) { IapStandIn.paymentResult(it, -1, "card declined") }
        assertEquals("card declined", lastFailure().error.message)
        assertEquals("plan_coins", lastFailure().vendorId)
        assertEquals(State.Error(-1), store.states.last())

        // Return code 60005 is expected to end like -1: the error message comes from errMsg and
        // the state is Error(-1).
        val unlisted = buy(coins) { IapStandIn.paymentResult(it, 60005, "network error") }
        assertEquals("network error", lastFailure().error.message)
        assertEquals(State.Error(-1), store.states.last())

        // Return code 60000 is expected to yield PaymentCancelled in both the event and the error
        // state.
        val cancelled = buy(coins) { IapStandIn.paymentResult(it, 60000, null) }
        assertEquals(PLYError.PaymentCancelled, lastFailure().error)
        assertEquals(PLYError.PaymentCancelled, (store.states.last() as State.Error).error)

        // Replacing PURCHASE_DATA with "{" makes parsing fail, so nothing reaches the validator.
        val unparsable = buy(coins) { IapStandIn.paymentResult(it, 0, null).putExtra(IapStandIn.PURCHASE_DATA, "{") }
        assertEquals("Purchase data not parsed", lastFailure().error.message)
        assertEquals(State.Error(-1), store.states.last())
        assertTrue(store.validator.records.isEmpty())

        listOf(failed, unlisted, cancelled, unparsable).forEach { assertTrue(it.isFinishing) }
    }

    @Test
    fun `an owned product is restored, and the product tried is reported as InAppRestored`() {
        IapStandIn.own("premium.unlock")
        IapStandIn.own("coins.100")
        // With return code 60051, the test expects AlreadyPurchased and then a full restore. The
        // plan tried is reported as InAppRestored, and other owned plans as RestoreSucceeded.
        val helper = buy(premium) { IapStandIn.paymentResult(it, 60051, null) }

        assertTrue(State.AlreadyPurchased in store.states)
        assertTrue(PLYEvent.InAppRestored("plan_premium") in events)
        assertTrue(PLYEvent.RestoreSucceeded("plan_coins") in events)
        assertTrue(store.states.last() is State.RestorePurchases)
        assertTrue(helper.isFinishing)
    }

    @Test
    fun `a result without data or another store forward nothing`() {
        val noData = buy(coins) { null }
        // Set after the first purchase, so the second payment result comes back while the store
        // type is null.
        PLYStoreManager.storeType = null
        val otherStore = buy(coins) { IapStandIn.paymentResult(it, 60000, null) }

        // Neither result adds a state beyond Setup, and neither helper finishes.
        assertEquals(listOf<State>(State.Setup), store.states)
        listOf(noData, otherStore).forEach { assertFalse(it.isFinishing) }
    }

    @Test
    fun `a product the service does not sell fails with its status code and closes the helper activity`() {
        // With the catalogue empty, the product lookup fails before any payment screen opens.
        IapStandIn.catalogue.clear()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        store.purchase(host, coins, products[1], null)
        val helper = startHelper(shadowOf(host).nextStartedActivityForResult.intent)

        assertNull(shadowOf(helper).nextStartedActivityForResult)
        // The error state carries the service's status code.
        assertEquals(State.Error(IapStandIn.UNKNOWN_ITEM), store.states.last())
        assertEquals("plan_coins", lastFailure().vendorId)
        assertTrue(helper.isFinishing)
    }
}
