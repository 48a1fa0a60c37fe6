/*
 * Holds a backend orders reply; absent fields default to failure, no orders and no message.
 */
package com.elnetia.mopshop.data

data class OrdersResponse(
    val success: Boolean    = false,
    val orders:  List<OrderDto> = emptyList(),
    val message: String?    = null,
)
