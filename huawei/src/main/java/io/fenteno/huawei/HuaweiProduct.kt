/*
 * Turns a Huawei IAP ProductInfo into a parcelable StoreProduct that the rest of the code can read
 * without knowing the store. fromProduct copies the store's fields into constructor properties and
 * keeps the source object in original. The offerId-taking accessors return these copied values.
 * Only constructor properties are parcelled, so a product restored from a parcel has a null
 * original.
 */
package io.fenteno.huawei

import android.os.Parcelable
import com.huawei.hms.iap.entity.ProductInfo
import io.fenteno.ext.StoreProduct
import io.fenteno.ext.StoreType
import kotlinx.parcelize.IgnoredOnParcel
import kotlinx.parcelize.Parcelize

/**
 * Being a data class, equals, hashCode and copy use only constructor properties, so original never
 * affects equality, and a copy starts with original set to null.
 */
@Parcelize
data class HuaweiProduct(
    val description: String? = null,
    val freeTrialPeriod: String? = null,
    val introductoryPrice: String? = null,
    val introductoryPriceAmountMicros: Long,
    val introductoryPriceCycles: Int,
    val introductoryPricePeriod: String? = null,
    val originalPrice: String? = null,
    val originalPriceAmountMicros: Long,
    val price: String? = null,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String? = null,
    val productId: String,
    val subscriptionPeriod: String? = null,
    val title: String? = null,
    val type: Int,
) : StoreProduct, Parcelable {

    companion object {
        /**
         * title is taken from subGroupTitle and type from priceType, so type holds Huawei's price
         * type code, not the StoreType.
         */
        fun fromProduct(product: ProductInfo): HuaweiProduct {
            // original is a body property, not a constructor parameter, so it can only be set
            // after construction, here inside also.
            return HuaweiProduct(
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
            ).also { it.original = product }
        }
    }

    // Store object this product was built from; not written to the parcel
    @IgnoredOnParcel
    override var original: Any? = null

    /**
     * Each accessor ignores offerId and returns the single value stored for the product.
     */
    override fun priceCurrencyCode(offerId: String?) = priceCurrencyCode

    override fun priceAmountMicros(offerId: String?) = priceAmountMicros

    override fun introductoryPricePeriod(offerId: String?) = introductoryPricePeriod

    override fun introductoryPriceAmountMicros(offerId: String?) = introductoryPriceAmountMicros

    override fun introductoryPrice(offerId: String?) = introductoryPrice

    override fun freeTrialPeriod(offerId: String?) = freeTrialPeriod

    override fun introductoryPriceCycles(offerId: String?) = introductoryPriceCycles

    override fun subscriptionPeriod(offerId: String?) = subscriptionPeriod

    override fun price(offerId: String?) = price

    override fun productId() = productId

    /**
     * Always reports the store, unlike the type property, which keeps priceType.
     */
    override fun type() = StoreType.HUAWEI_APP_GALLERY
}
