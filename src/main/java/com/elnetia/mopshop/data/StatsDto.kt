package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/** Today's figures for the home dashboard. */
data class StatsDto(
    @Json(name = "orders_today") val ordersToday: Int = 0,
    @Json(name = "income_today") val incomeToday: Double = 0.0,
    @Json(name = "total_orders") val totalOrders: Int = 0,
)
