package com.elnetia.mopshop.data

import com.squareup.moshi.Json

// The platform's answer to a pickup request, with the order it concerns.
data class PickupResponse(
    val success: Boolean = false,
    val already: Boolean = false,
    val message: String? = null,
    @Json(name = "order_id") val orderId: Int = 0,
    @Json(name = "document_name") val documentName: String? = null,
    @Json(name = "shop_amount") val shopAmount: Double = 0.0,
    @Json(name = "pickup_status") val pickupStatus: String? = null,
)
