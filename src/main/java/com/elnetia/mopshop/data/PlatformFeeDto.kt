package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * The platform's fee details as handed out to this shop.
 */
data class PlatformFeeDto(
    val percent: Double = 0.0,
    val policy: String = "",
    val payer: String = "student",
    @Json(name = "owner_can_choose") val ownerCanChoose: Boolean = false,
    @Json(name = "owner_choice") val ownerChoice: String? = null,
)
