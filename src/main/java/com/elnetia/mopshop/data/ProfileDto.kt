package com.elnetia.mopshop.data

import com.squareup.moshi.Json

// The shop profile as the platform sends it, with its JSON field names
// mapped to domain names.
data class ProfileDto(
    @Json(name = "stationery_name") val name: String = "",
    @Json(name = "price_per_page_bw") val priceBw: Double = 0.0,
    @Json(name = "price_per_page_color") val priceColour: Double = 0.0,
    @Json(name = "provides_binding") val providesBinding: Boolean = false,
    @Json(name = "binding_price") val bindingPrice: Double = 0.0,
    @Json(name = "provides_lamination") val providesLamination: Boolean = false,
    @Json(name = "lamination_price") val laminationPrice: Double = 0.0,
    val latitude: String = "",
    val longitude: String = "",
    @Json(name = "platform_fee") val platformFee: PlatformFeeDto? = null,
) {
    /**
     * A getter, not a stored field, so it is rebuilt from latitude and longitude on every read and
     * always follows them after copy(). Callers must handle null.
     */
    val location: OfficeLocation? get() = OfficeLocation.parse(latitude, longitude)

    // True when neither per-page price has been set.
    val pricesMissing: Boolean get() = priceBw <= 0.0 && priceColour <= 0.0
}
