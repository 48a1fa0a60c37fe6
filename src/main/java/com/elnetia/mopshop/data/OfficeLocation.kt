package com.elnetia.mopshop.data

import java.util.Locale

/**
 * The company's office pin.
 *
 * Only a sane coordinate range is checked when parsing.
 */
data class OfficeLocation(val latitude: Double, val longitude: Double) {

    /** True when the pin looks like it belongs in Tanzania. */
    val looksLikeTanzania: Boolean
        get() = latitude in -12.0..-0.9 && longitude in 29.2..40.7

    companion object {
        /**
         * Parses latitude/longitude strings, accepting both "." and "," decimal separators.
         * Returns null for invalid, out-of-range or 0,0 coordinates.
         */
        fun parse(latitude: String, longitude: String): OfficeLocation? {
            val lat = number(latitude) ?: return null
            val lng = number(longitude) ?: return null
            if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
            // 0,0 is rejected even though it is in range.
            if (lat == 0.0 && lng == 0.0) return null
            return OfficeLocation(lat, lng)
        }

        private fun number(raw: String): Double? =
            raw.trim()
                .replace(',', '.')
                .replace(" ", "")
                .takeIf { it.isNotEmpty() }
                ?.toDoubleOrNull()
                ?.takeIf { !it.isInfinite() && !it.isNaN() }

        /**
         * Locale.US keeps "." as the separator, so the output parses back: -6.8 gives "-6.800000".
         */
        fun format(value: Double): String =
            String.format(Locale.US, "%.6f", value)
    }
}
