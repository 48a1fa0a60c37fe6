package com.elnetia.mopshop.printer

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.elnetia.mopshop.R
import com.elnetia.mopshop.str
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Finds printers advertising Bonjour/mDNS `_ipp._tcp.` on the local Wi-Fi using Android's
 * framework [NsdManager].
 *
 * Discovery is a cold [Flow]: collecting starts the scan, and cancelling the collection (or any
 * failure) tears it down. Each found service is resolved in its own coroutine. The printer TXT
 * record carries `rp` (resource path), `ty` (make and model) and `product`, which we map onto
 * [PrinterTarget].
 */
class PrinterDiscovery(private val context: Context) {

    private val nsdManager =
        context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /** Emits the set of discovered printers (de-duplicated by host, port) after each resolve. */
    fun discover(): Flow<List<PrinterTarget>> = channelFlow {
        val found = LinkedHashMap<String, PrinterTarget>()
        // Before Android 14 a resolve fails while another is active, so resolves take turns.
        val resolving = Mutex()

        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onServiceFound(service: NsdServiceInfo) {
                // Each resolve runs in its own child coroutine, so discovery goes on meanwhile, and
                // all are cancelled when collection ends.
                launch {
                    val target = resolving.withLock { resolve(service) }
                    if (target != null) {
                        found["${target.host}:${target.port}"] = target
                        // This sends a snapshot copy so later changes to the map are not seen
                        // downstream. If trySend fails, that snapshot is dropped, and the next one
                        // still carries every printer.
                        trySend(found.values.toList())
                    }
                }
            }

            // Lost services are never removed from the emitted list.
            override fun onServiceLost(service: NsdServiceInfo) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                close(IppException(str(context, R.string.err_discovery_failed, errorCode)))
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }

        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            close(IppException(e.message ?: str(context, R.string.err_discovery_unavailable)))
            // Returning here skips awaitClose, because no listener was registered that would need
            // stopping.
            return@channelFlow
        }

        awaitClose {
            // A failure while stopping is ignored so teardown always completes.
            runCatching { nsdManager.stopServiceDiscovery(listener) }
        }
    }

    /** Resolves [info] to a [PrinterTarget], or `null` if resolving failed or gave no host address. */
    private suspend fun resolve(info: NsdServiceInfo): PrinterTarget? =
        suspendCancellableCoroutine { cont ->
            val listener = object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    // The isActive check avoids resuming a continuation that was cancelled or
                    // already resumed.
                    if (cont.isActive) cont.resume(null)
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                    if (!cont.isActive) return
                    val host = serviceInfo.host?.hostAddress
                    if (host.isNullOrBlank()) {
                        cont.resume(null)
                        return
                    }
                    cont.resume(toTarget(serviceInfo, host))
                }
            }
            try {
                nsdManager.resolveService(info, listener)
            } catch (e: Throwable) { // a synchronous failure counts as "not resolved"
                if (cont.isActive) cont.resume(null)
            }
        }

    private fun toTarget(info: NsdServiceInfo, host: String): PrinterTarget {
        val txt = info.attributes ?: emptyMap()
        fun text(key: String): String? = txt[key]?.let { String(it, Charsets.UTF_8) }?.ifBlank { null }

        // A port of zero or less falls back to 631.
        val port = if (info.port > 0) info.port else 631
        val resourcePath = text("rp") ?: "ipp/print"
        val serviceName = info.serviceName?.takeIf { it.isNotBlank() } ?: host
        // For example, a product value of "(Model X)" becomes "Model X". If neither key is
        // present, the result is an empty string.
        val make = text("ty") ?: text("product")?.trim('(', ')') ?: ""

        return PrinterTarget(
            host = host,
            port = port,
            resourcePath = resourcePath,
            displayName = serviceName,
            makeAndModel = make,
        )
    }

    private companion object {
        const val SERVICE_TYPE = "_ipp._tcp."
    }
}
