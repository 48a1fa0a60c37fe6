/*
 * Reply to a transfer-recipient call; recipient stays null when the server sends none.
 */
package com.elnetia.mopshop.data

data class RecipientResponse(
    val success: Boolean = false,
    val message: String? = null,
    val recipient: RecipientDto? = null,
)
