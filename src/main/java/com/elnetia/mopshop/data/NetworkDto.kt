package com.elnetia.mopshop.data

import com.squareup.moshi.Json

/** One payment network with the phone number prefixes that belong to it. */
data class NetworkDto(
    val key: String = "",
    val name: String = "",
    @Json(name = "long_name") val longName: String = "",
    val color: String = "#4F46E5",
    @Json(name = "logo_url") val logoUrl: String? = null,
    /** Number prefixes after the leading 0. */
    val prefixes: List<String> = emptyList(),
    val channel: String = "mobile",
    val provider: String = "",
) {
    /** Does a phone number (any format: 0656…, 255656…, 065 6…) belong to this network? */
    fun matchesPhone(phone: String): Boolean {
        // Non-digits go first, then the 255 country code, then one leading 0, so "+255 656 123"
        // becomes "656123".
        val digits = phone.filter { it.isDigit() }.removePrefix("255").removePrefix("0")
        // Fewer than two digits never matches, even for a one-digit prefix.
        if (digits.length < 2) return false
        return prefixes.any { digits.startsWith(it) }
    }
}
