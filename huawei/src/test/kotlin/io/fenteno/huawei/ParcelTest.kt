/*
 * Checks that a HuaweiProduct fetched from the store reports the Huawei store type and keeps its
 * ProductInfo. It then writes the product to a Parcel, reads it back through kotlinx.parcelize,
 * and checks the copy.
 */
package io.fenteno.huawei

import android.os.Parcel
import io.fenteno.ext.DistributionType
import io.fenteno.ext.StoreType
import kotlinx.coroutines.runBlocking
import kotlinx.parcelize.parcelableCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ParcelTest : HuaweiStoreFixture() {

    @Test
    fun `a HuaweiProduct is a StoreProduct that crosses a Parcel without its original`() {
        // Only the coins plan is asked for, so exactly one product comes back and single() holds.
        val product = runBlocking { store.getProducts(DistributionType.CONSUMABLE, listOf(coins)) }.single() as HuaweiProduct
        assertEquals(StoreType.HUAWEI_APP_GALLERY, product.type())
        assertNotNull(product.original)

        val parcel = Parcel.obtain()
        product.writeToParcel(parcel, 0)
        // Rewinds the parcel so createFromParcel reads from the start of what was written.
        parcel.setDataPosition(0)
        val copy = parcelableCreator<HuaweiProduct>().createFromParcel(parcel)
        parcel.recycle()

        // The test expects the copy to equal the product even though the copy's type is 0 and its
        // original is null.
        assertEquals(product, copy)
        assertEquals(0, copy.type)
        assertNull(copy.original)
    }
}
