/*
 * Models one withdrawal record for Moshi, mapping the snake_case JSON keys to Kotlin properties
 * through their @Json names.
 */
package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * A withdrawal built without a status reads as pending, and fields such as processedAt stay null.
 */
data class WithdrawalDto(
    val id: Long = 0,
    val amount: Double = 0.0,
    val channel: String = "",
    val provider: String? = null,
    @Json(name = "account_number") val accountNumber: String? = null,
    @Json(name = "account_name") val accountName: String? = null,
    val network: NetworkDto? = null,
    val status: String = "pending",
    @Json(name = "payment_reference") val paymentReference: String? = null,
    val message: String? = null,
    @Json(name = "requested_at") val requestedAt: String = "",
    @Json(name = "processed_at") val processedAt: String? = null
)
