// Stand-in for the host SDK (io.fenteno.ext): the types the store names.
package io.fenteno.ext

enum class DistributionType { CONSUMABLE, NON_CONSUMABLE, RENEWING_SUBSCRIPTION, NON_RENEWING_SUBSCRIPTION, UNKNOWN }

enum class StoreType { HUAWEI_APP_GALLERY }

class PLYSubscriptionOffer

/** A product as a store describes it; each price may depend on an offer. */
interface StoreProduct {
    var original: Any?
    fun priceCurrencyCode(offerId: String?): String?
    fun priceAmountMicros(offerId: String?): Long
    fun introductoryPricePeriod(offerId: String?): String?
    fun introductoryPriceAmountMicros(offerId: String?): Long
    fun introductoryPrice(offerId: String?): String?
    fun freeTrialPeriod(offerId: String?): String?
    fun introductoryPriceCycles(offerId: String?): Int
    fun subscriptionPeriod(offerId: String?): String?
    fun price(offerId: String?): String?
    fun productId(): String
    fun type(): StoreType
}
