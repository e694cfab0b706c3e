/*
 * Adapts a Huawei IAP ProductInfo into a parcelable product value that implements the shared
 * StoreProduct interface. fromProduct copies each field one to one from ProductInfo getters into
 * the constructor, then keeps the source object in original. The overriding accessors return the
 * copied fields, except type, which always reports HUAWEI.
 */
package io.fenteno.huawei

import android.os.Parcelable
import com.huawei.hms.iap.entity.ProductInfo
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import kotlinx.parcelize.Parcelize

@Parcelize
data class HuaweiProduct(
    val description: String?,
    val freeTrialPeriod: String?,
    val introductoryPrice: String?,
    val introductoryPriceAmountMicros: Long,
    val introductoryPriceCycles: Int,
    val introductoryPricePeriod: String?,
    val originalPrice: String?,
    val originalPriceAmountMicros: Long,
    val price: String?,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String?,
    val productId: String,
    val subscriptionPeriod: String?,
    val title: String?,
    val type: Int,
): StoreProduct, Parcelable {

    /**
     * Holds the source ProductInfo when built through fromProduct. Because it is declared outside
     * the constructor, Parcelize does not write it to the parcel, so it is null after
     * unparcelling, and the data class equals, hashCode and copy ignore it.
     */
    var original: Any? = null

    companion object {
        /**
         * title is filled from subGroupTitle and type from priceType, and all amounts stay in
         * micros exactly as the ProductInfo returns them.
         */
        fun fromProduct(product: ProductInfo): HuaweiProduct {
            val result = HuaweiProduct(
                description = product.productDesc,
                freeTrialPeriod = product.subFreeTrialPeriod,
                introductoryPrice = product.subSpecialPrice,
                introductoryPriceAmountMicros = product.subSpecialPriceMicros,
                introductoryPriceCycles = product.subSpecialPeriodCycles,
                introductoryPricePeriod = product.subSpecialPeriod,
                originalPrice = product.originalLocalPrice,
                originalPriceAmountMicros = product.originalMicroPrice,
                price = product.price,
                priceAmountMicros = product.microsPrice,
                priceCurrencyCode = product.currency,
                productId = product.productId,
                subscriptionPeriod = product.subPeriod,
                title = product.subGroupTitle,
                type = product.priceType,
            )
            result.original = product
            return result
        }
    }
    override fun priceCurrencyCode(): String? = priceCurrencyCode
    override fun priceAmountMicros(): Long = priceAmountMicros
    override fun introductoryPricePeriod(): String? = introductoryPricePeriod
    override fun introductoryPriceAmountMicros(): Long = introductoryPriceAmountMicros
    override fun introductoryPrice(): String? = introductoryPrice
    override fun freeTrialPeriod(): String? = freeTrialPeriod
    override fun introductoryPriceCycles(): Int = introductoryPriceCycles
    override fun subscriptionPeriod(): String? = subscriptionPeriod
    override fun price(): String? = price
    override fun productId(): String = productId
    /**
     * Returns the store constant rather than the Int type field, which holds the Huawei price type
     * copied from priceType.
     */
    override fun type(): StoreType = StoreType.HUAWEI
}
