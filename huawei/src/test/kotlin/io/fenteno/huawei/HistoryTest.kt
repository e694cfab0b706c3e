/*
 * Checks that getHistory maps owned subscription records to the host's plans. A duplicate record
 * yields its plan once. A product without a plan and an unparsable record are left out, and so is
 * an owned consumable, even though CONSUMABLE is the type passed.
 */
package io.fenteno.huawei

import com.huawei.hms.iap.IapStandIn
import io.fenteno.ext.DistributionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class HistoryTest : HuaweiStoreFixture() {

    @Test
    fun `subscription records map to the host's plans, once each`() {
        // sub.unknown is sold as price type 2 like sub.monthly, but no host plan has it.
        sell("sub.unknown", 2)
        IapStandIn.own("sub.monthly")
        IapStandIn.own("sub.monthly")
        IapStandIn.own("sub.unknown")
        IapStandIn.own("coins.100")
        // owned(2) is the subscription list that own("sub.monthly") filled; the raw string added
        // here cannot be parsed as a purchase.
        IapStandIn.owned(2).add("not a purchase")

        val history = runBlocking { store.getHistory(DistributionType.CONSUMABLE) }
        assertEquals(listOf(monthly), history.toList())
    }
}
