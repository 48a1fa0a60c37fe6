package com.elnetia.mopshop.printer

/**
 * A printer addressed directly.
 *
 * [host] is an IP address or hostname; [port] defaults to 631; [resourcePath] defaults to
 * "ipp/print"; [displayName] defaults to [host].
 */
data class PrinterTarget(
    val host: String,
    val port: Int = 631,
    val resourcePath: String = "ipp/print",
    val displayName: String = host,
    /** Make & model as the printer reports it. */
    val makeAndModel: String = "",
) {
    /** The printer URI. */
    val ippUri get() = "ipp://$host:$port/${resourcePath.trimStart('/')}"

    /** An HTTP URL for the printer. */
    val httpUrl get() = "http://$host:$port/${resourcePath.trimStart('/')}"

    /** Compact "host|port|path|name|model" form; "|" inside a field becomes a space. */
    fun encode(): String = listOf(host, port.toString(), resourcePath, displayName, makeAndModel)
        .joinToString("|") { it.replace("|", " ") }

    companion object {
        /** Parses the form written by [encode], or returns null when it is malformed. */
        fun decode(value: String): PrinterTarget? {
            val parts = value.split("|")
            if (parts.size < 3 || parts[0].isBlank()) return null
            return PrinterTarget(
                host = parts[0],
                port = parts[1].toIntOrNull() ?: 631,
                resourcePath = parts[2].ifBlank { "ipp/print" },
                displayName = parts.getOrNull(3)?.ifBlank { parts[0] } ?: parts[0],
                makeAndModel = parts.getOrNull(4) ?: "",
            )
        }
    }
}
