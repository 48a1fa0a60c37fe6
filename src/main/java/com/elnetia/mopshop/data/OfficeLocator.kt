/*
 * Turns a request for the device's position into one of four outcomes that callers switch on. It
 * first checks location permission, then whether location is on with at least one non-passive
 * provider enabled. Only then does it ask the preferred provider for one fresh fix, waiting no
 * longer than a fixed timeout. If no fresh fix comes, it falls back to the newest last-known fix
 * among the enabled providers.
 */
package com.elnetia.mopshop.data

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.location.LocationManagerCompat
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Finds the device's position for the shop's office pin, from Android's [LocationManager]. */
object OfficeLocator {

    /**
     * Denied means neither location permission is granted. Disabled means location is off or only
     * the passive provider is enabled. NoFix means neither a fresh nor a cached fix exists.
     */
    sealed interface Outcome {
        /** [accuracyMeters] is null when the fix reports no accuracy. */
        data class Found(val location: OfficeLocation, val accuracyMeters: Int?) : Outcome
        data object Denied : Outcome
        data object Disabled : Outcome
        data object NoFix : Outcome
    }

    /**
     * How long to wait for a fresh fix (20 seconds) before using a cached one.
     */
    private const val FIX_TIMEOUT_MS = 20_000L

    /**
     * Either permission is enough; coarse alone still lets a fix be requested.
     */
    fun hasPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** A fresh fix from the best enabled provider, or the newest last-known one when none comes. */
    @SuppressLint("MissingPermission")
    suspend fun current(context: Context): Outcome {
        if (!hasPermission(context)) return Outcome.Denied
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The passive provider only hands on fixes that others requested, so it cannot be asked
        // for a fresh one.
        val providers = manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }
        if (!LocationManagerCompat.isLocationEnabled(manager) || providers.isEmpty()) return Outcome.Disabled
        // GPS first, then network, else the first enabled one; for example, with only "fused"
        // enabled, fused is used.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { it in providers } ?: providers.first()

        // Null both when the timeout passes and when the provider delivers no location.
        val fresh: Location? = withTimeoutOrNull(FIX_TIMEOUT_MS) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                // Cancels the pending platform request when the timeout cancels this coroutine.
                cont.invokeOnCancellation { signal.cancel() }
                // The executor runs the callback on whatever thread delivers it.
                LocationManagerCompat.getCurrentLocation(manager, provider, signal, { it.run() }) { cont.resume(it) }
            }
        }
        // The most recent by fix time wins.
        val fix = fresh ?: providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?: return Outcome.NoFix
        // The accuracy is rounded to whole metres, so 12.6 becomes 13.
        return Outcome.Found(OfficeLocation(fix.latitude, fix.longitude), if (fix.hasAccuracy()) fix.accuracy.roundToInt() else null)
    }
}
