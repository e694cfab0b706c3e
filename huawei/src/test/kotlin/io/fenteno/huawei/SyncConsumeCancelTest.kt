/*
 * Checks synchronizePurchases, consume and cancel against owned purchases in IapStandIn. Only
 * purchases with a host plan are synchronized, each paired with its product. A consumed consumable
 * disappears from restoreConsumables. An unknown token throws the service's IapApiException out of
 * consume. Cancel opens the subscription page of the plan's product.
 */
package io.fenteno.huawei

import android.app.Activity
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.IapStandIn
import io.fenteno.models.PLYPurchaseReceipt
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SyncConsumeCancelTest : HuaweiStoreFixture() {

    @Test
    fun `owned purchases with a plan are synchronized with their product`() {
        sell("premium.old", 1)
        IapStandIn.own("sub.monthly")
        IapStandIn.own("premium.unlock")
        IapStandIn.own("premium.old")

        // premium.old has no plan, so it gets no validator record.
        store.synchronizePurchases(false, null)

        assertEquals(
            listOf("sub.monthly" to products[0], "premium.unlock" to products[2]),
            store.validator.records.map { it.receipt.productId to it.product }
        )
    }

    @Test
    fun `consuming an owned consumable marks it consumed`() {
        IapStandIn.own("coins.100")
        val receipt = runBlocking { store.restoreConsumables() }.single()

        assertTrue(runBlocking { store.consume(receipt) })
        // After consume, the same consumable is no longer returned as owned.
        assertTrue(runBlocking { store.restoreConsumables() }.isEmpty())
    }

    @Test
    fun `consuming an unknown token throws the service's exception`() {
        // runCatching wraps runBlocking, so the exception consume throws is captured rather than
        // ending the test.
        val thrown = runCatching { runBlocking { store.consume(PLYPurchaseReceipt("coins.100", "unknown")) } }
        assertEquals(IapStandIn.UNKNOWN_ITEM, (thrown.exceptionOrNull() as IapApiException).statusCode)
    }

    @Test
    fun `cancel opens the subscription page of the plan`() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        store.cancel(host, monthly)

        val page = shadowOf(host).nextStartedActivity
        assertEquals(IapStandIn.ACTION_IAP_PAGE, page.action)
        // The page type expected for the plan's subscription page is 3.
        assertEquals(3, page.getIntExtra(IapStandIn.PAGE_TYPE, 0))
        assertEquals("sub.monthly", page.getStringExtra(IapStandIn.PRODUCT_ID))
    }
}
