package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/**
 * Who a payout account belongs to. [lookupAvailable] is false when the account could not be
 * checked at all, so an unverified answer then does not block the withdrawal.
 */
data class AccountLookupResponse(
    @Json(name = "success") val success: Boolean = false,
    @Json(name = "message") val message: String? = null,
    @Json(name = "account_number") val accountNumber: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "verified") val verified: Boolean = false,
    @Json(name = "provider") val provider: String = "",
    @Json(name = "registered_number") val registeredNumber: String? = null,
    @Json(name = "lookup_available") val lookupAvailable: Boolean = false,
)
