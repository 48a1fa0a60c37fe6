/*
 * Wraps a list of withdrawals with a success flag and message.
 */
package com.elnetia.mopshop.data

/**
 * Without data, the list is empty rather than null.
 */
data class WithdrawalsResponse(
    val success: Boolean = false,
    val withdrawals: List<WithdrawalDto> = emptyList(),
    val message: String? = null
)
