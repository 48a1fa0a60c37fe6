package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/** One money transfer in the wallet's send history. */
data class TransferDto(
    /** "in" (received) or "out" (sent). */
    @Json(name = "direction") val direction: String = "out",
    @Json(name = "amount") val amount: Double = 0.0,
    /** Name of the other side of the transfer. */
    @Json(name = "counterparty") val counterparty: String = "",
    @Json(name = "reference") val reference: String? = null,
    @Json(name = "created_at") val createdAt: String = "",
)
