package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * A reply without a stats block leaves stats null.
 */
data class StatsResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "stats") val stats: StatsDto? = null,
    @Json(name = "message") val message: String? = null,
)
