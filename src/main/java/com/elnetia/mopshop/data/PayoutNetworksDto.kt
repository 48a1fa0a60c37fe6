package com.elnetia.mopshop.data

/** Mobile and bank payout networks. */
data class PayoutNetworksDto(
    val mobile: List<NetworkDto> = emptyList(),
    val bank:   List<NetworkDto> = emptyList(),
)
