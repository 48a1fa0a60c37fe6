/*
 * Wraps the platform's reply to a profile request; a default-built instance reads as failed with
 * no profile.
 */
package com.elnetia.mopshop.data

data class ProfileResponse(
    val success: Boolean = false,
    val profile: ProfileDto? = null,
    val message: String? = null,
)
