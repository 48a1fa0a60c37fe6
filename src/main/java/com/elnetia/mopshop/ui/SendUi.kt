package com.elnetia.mopshop.ui

/** Send Money screen state. */
data class SendUi(
    val recipient: ShopViewModel.RecipientState = ShopViewModel.RecipientState.Idle,
    val receipt: ShopViewModel.SendReceipt? = null,
    val error: String? = null,
)
