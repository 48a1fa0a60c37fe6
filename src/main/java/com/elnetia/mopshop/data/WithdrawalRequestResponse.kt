/*
 * Holds the server's reply to a withdrawal request, with Moshi mapping the snake_case keys.
 */
package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * The duplicate flag defaults to false, and the ID and reference fields default to null.
 */
data class WithdrawalRequestResponse(
    val success: Boolean = false,
    val message: String? = null,
    val status: String? = null,
    val code: String? = null,
    val duplicate: Boolean = false,
    @Json(name = "withdrawal_id") val withdrawalId: Long? = null,
    @Json(name = "payment_reference") val paymentReference: String? = null
)
