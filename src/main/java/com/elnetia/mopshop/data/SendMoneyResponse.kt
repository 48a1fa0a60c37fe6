/*
 * Reply to a send-money call; absent amount and balance read as 0.0 and absent text fields as
 * null.
 */
package com.elnetia.mopshop.data

data class SendMoneyResponse(
    val success: Boolean = false,
    val message: String? = null,
    val reference: String? = null,
    val amount: Double = 0.0,
    val balance: Double = 0.0,
    val recipient: RecipientDto? = null,
)
