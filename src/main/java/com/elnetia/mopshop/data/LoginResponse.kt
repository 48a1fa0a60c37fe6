package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * A missing stationery id reads as 0, which LoginCall treats as a failed sign-in.
 */
data class LoginResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "message") val message: String? = null,
    @Json(name = "stationery_id") val stationeryId: Int = 0,
    @Json(name = "name") val name: String = "",
    @Json(name = "api_token") val apiToken: String? = null,
)
