/*
 * Checks the products getProducts builds from the catalogue: their price fields, and which
 * catalogue entry each distribution type selects. It also checks the result of a failed service
 * call. The fixture's catalogue sells one product for each of price types 2, 0 and 1.
 */
package io.fenteno.huawei

import com.huawei.hms.iap.IapStandIn
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ProductsTest : HuaweiStoreFixture() {

    /**
     * All three plans are passed each time, so the distribution type alone decides which products
     * return.
     */
    private fun fetch(type: DistributionType) =
        runBlocking { store.getProducts(type, listOf(monthly, coins, premium)) }.map { it as HuaweiProduct }

    @Test
    fun `store products come back as HuaweiProducts with their prices and periods`() {
        val product = fetch(DistributionType.RENEWING_SUBSCRIPTION).single()
        assertEquals("sub.monthly", product.productId())
        assertEquals("€4.99", product.price(null))
        assertEquals(4_990_000L, product.priceAmountMicros(null))
        assertEquals("EUR", product.priceCurrencyCode(null))
        assertEquals("P1M", product.subscriptionPeriod(null))
        assertEquals("P7D", product.freeTrialPeriod(null))
        // assertSame requires the catalogue's own ProductInfo object; catalogue[0] is sub.monthly,
        // sold first in setUp.
        assertSame(IapStandIn.catalogue[0], product.original)
    }

    @Test
    fun `each distribution type asks for its price type`() {
        // Only CONSUMABLE and NON_CONSUMABLE select coins.100 and premium.unlock; each other type,
        // UNKNOWN included, selects the subscription.
        val expected = mapOf(
            DistributionType.CONSUMABLE to "coins.100",
            DistributionType.NON_CONSUMABLE to "premium.unlock",
            DistributionType.RENEWING_SUBSCRIPTION to "sub.monthly",
            DistributionType.NON_RENEWING_SUBSCRIPTION to "sub.monthly",
            DistributionType.UNKNOWN to "sub.monthly",
        )
        // The type name is the assertion message, so a failure names the distribution type that
        // broke.
        expected.forEach { (type, id) -> assertEquals(type.name, listOf(id), fetch(type).map { it.productId }) }
    }

    @Test
    fun `a failure gives no products and one InAppNotAvailable event`() {
        // Only the next service call fails, and the test expects exactly one InAppNotAvailable
        // event for it.
        IapStandIn.failNextCall(IapStandIn.UNKNOWN_ITEM)
        assertTrue(fetch(DistributionType.CONSUMABLE).isEmpty())
        assertEquals(1, events.size)
        assertTrue(events.single() is PLYEvent.InAppNotAvailable)
    }
}
