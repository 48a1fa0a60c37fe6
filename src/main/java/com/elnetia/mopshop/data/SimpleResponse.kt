package com.elnetia.mopshop.data

/** Generic success/message response. */
data class SimpleResponse(
    val success: Boolean = false,
    val message: String? = null
)
