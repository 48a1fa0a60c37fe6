/*
 * Recipient as decoded from JSON; a missing name reads as empty and the other fields as null.
 */
package com.elnetia.mopshop.data

import com.squareup.moshi.Json

data class RecipientDto(
    val name: String = "",
    @Json(name = "phone_masked") val phoneMasked: String? = null,
    val kind: String? = null,
)
