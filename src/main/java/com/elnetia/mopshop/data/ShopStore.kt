/*
 * Persists this app instance's login, printer choices, print options and printed-order ids in one
 * Preferences DataStore shared per application. ShopStore reads everything through the settings
 * flow, which maps raw keys to ShopSettings with defaults. Writes go through DataStore edit
 * transactions, mostly via put, with numeric settings clamped before storing. The API token passes
 * through TokenCipher on every write and read, so TokenCipher.init runs in the constructor before
 * any method is called.
 */
package com.elnetia.mopshop.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.elnetia.mopshop.printer.PrinterTarget
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.WeakHashMap

/**
 * Weak keys let an entry go away once its Context is no longer reachable; meanwhile one DataStore
 * per application avoids two active DataStores on the same file, which DataStore does not allow in
 * one process.
 */
private val dataStores = WeakHashMap<Context, DataStore<Preferences>>()

/** The app's preferences DataStore, one per application. */
internal val Context.dataStore: DataStore<Preferences>
    get() = synchronized(dataStores) {
        // Keying on applicationContext rather than the receiver means activities and services of
        // one app all get the same instance, and the synchronized block stops two threads from
        // both creating one.
        dataStores.getOrPut(applicationContext) {
            val file = applicationContext.preferencesDataStoreFile("mopshop")
            PreferenceDataStoreFactory.create { file }
        }
    }

/**
 * App-instance preferences, persisted locally. The API token is stored
 * wrapped by [TokenCipher], not as plaintext.
 */
class ShopStore(private val context: Context) {

    private object Keys {
        val stationeryId = intPreferencesKey("stationery_id")
        val stationeryName = stringPreferencesKey("stationery_name")
        val email = stringPreferencesKey("email")
        val apiToken = stringPreferencesKey("api_token")
        val desiredOnline = booleanPreferencesKey("desired_online")
        val bwPrinter = stringPreferencesKey("bw_printer")
        val colourPrinter = stringPreferencesKey("colour_printer")
        val autoPrint = booleanPreferencesKey("auto_print")
        val requirePrinter = booleanPreferencesKey("require_printer")
        val twoSided = booleanPreferencesKey("two_sided")
        val pagesPerMinute = intPreferencesKey("pages_per_minute")
        val inkThreshold = intPreferencesKey("ink_threshold")
        val printerCheckSeconds = intPreferencesKey("printer_check_seconds")
        val orderPollSeconds = intPreferencesKey("order_poll_seconds")

        /** Ids of orders that have already been printed. */
        val printedOrders = stringSetPreferencesKey("printed_orders")
    }

    /**
     * Placed before the settings property, so it runs before any wrap or unwrap done by this
     * instance.
     */
    init {
        TokenCipher.init(context)
    }

    /** Bounded: only recent ids are kept, so the set can't grow forever. */
    private val maxRememberedPrints = 300

    /**
     * Emits a new ShopSettings on each stored change; missing keys fall back to defaults such as
     * auto-print on and 20-second intervals, while a missing printer stays null.
     */
    val settings: Flow<ShopSettings> = context.dataStore.data.map { prefs ->
        ShopSettings(
            prefs[Keys.stationeryId] ?: 0,
            prefs[Keys.stationeryName] ?: "",
            prefs[Keys.email] ?: "",
            // Stored wrapped; an empty string when missing or not unwrappable.
            prefs[Keys.apiToken]?.let { TokenCipher.unwrap(it) } ?: "",
            prefs[Keys.desiredOnline] ?: false,
            prefs[Keys.bwPrinter]?.let { PrinterTarget.decode(it) },
            prefs[Keys.colourPrinter]?.let { PrinterTarget.decode(it) },
            prefs[Keys.autoPrint] ?: true,
            prefs[Keys.requirePrinter] ?: true,
            prefs[Keys.twoSided] ?: false,
            prefs[Keys.pagesPerMinute] ?: 12,
            prefs[Keys.inkThreshold] ?: 20,
            prefs[Keys.printerCheckSeconds] ?: 20,
            prefs[Keys.orderPollSeconds] ?: 20,
        )
    }

    /**
     * A single snapshot, taken from the first emission of settings.
     */
    suspend fun current(): ShopSettings = settings.first()

    suspend fun saveLogin(stationeryId: Int, name: String, email: String, apiToken: String) {
        context.dataStore.edit { prefs ->
            prefs[Keys.stationeryId] = stationeryId
            prefs[Keys.stationeryName] = name
            prefs[Keys.email] = email
            prefs[Keys.apiToken] = TokenCipher.wrap(apiToken)
        }
    }

    /**
     * Wraps a token that is still stored as plaintext. Leaves the stored
     * value untouched if it is missing, empty, already wrapped, or if
     * wrapping didn't produce a wrapped value.
     */
    suspend fun wrapLegacyToken() {
        val existing = context.dataStore.data.first()[Keys.apiToken] ?: return
        if (existing.isEmpty() || TokenCipher.isWrapped(existing)) return
        val wrapped = TokenCipher.wrap(existing)
        // The stored value is rewritten only when wrap returned something isWrapped accepts, so a
        // plaintext token is never replaced by an equally unwrapped result.
        if (!TokenCipher.isWrapped(wrapped)) return
        put { it[Keys.apiToken] = wrapped }
    }

    suspend fun clearLogin() {
        context.dataStore.edit { prefs ->
            prefs.remove(Keys.stationeryId)
            prefs.remove(Keys.stationeryName)
            prefs.remove(Keys.email)
            prefs.remove(Keys.apiToken)
            // Written as false rather than removed, so after logout the stored state explicitly
            // says not to go online.
            prefs[Keys.desiredOnline] = false
        }
    }

    suspend fun setDesiredOnline(online: Boolean) = put { it[Keys.desiredOnline] = online }
    suspend fun setBwPrinter(target: PrinterTarget?) = put {
        if (target == null) it.remove(Keys.bwPrinter) else it[Keys.bwPrinter] = target.encode()
    }
    suspend fun setColourPrinter(target: PrinterTarget?) = put {
        if (target == null) it.remove(Keys.colourPrinter) else it[Keys.colourPrinter] = target.encode()
    }
    /**
     * Routes to the colour or black-and-white slot; a null target clears that slot.
     */
    suspend fun setPrinter(target: PrinterTarget?, colour: Boolean) =
        if (colour) setColourPrinter(target) else setBwPrinter(target)
    suspend fun setAutoPrint(value: Boolean) = put { it[Keys.autoPrint] = value }
    suspend fun setRequireHealthyPrinter(value: Boolean) = put { it[Keys.requirePrinter] = value }
    suspend fun setTwoSided(value: Boolean) = put { it[Keys.twoSided] = value }
    /**
     * Values are clamped before storing, e.g. setPagesPerMinute(0) stores 1,
     * setInkLowThreshold(95) stores 90 and setOrderPollSeconds(1) stores 5.
     */
    suspend fun setPagesPerMinute(value: Int) = put { it[Keys.pagesPerMinute] = value.coerceIn(1, 200) }
    suspend fun setInkLowThreshold(value: Int) = put { it[Keys.inkThreshold] = value.coerceIn(0, 90) }
    suspend fun setPrinterCheckSeconds(value: Int) = put { it[Keys.printerCheckSeconds] = value.coerceIn(5, 300) }
    suspend fun setOrderPollSeconds(value: Int) = put { it[Keys.orderPollSeconds] = value.coerceIn(5, 300) }

    /**
     * Empty set when nothing has been printed yet.
     */
    suspend fun printedOrders(): Set<String> = context.dataStore.data.first()[Keys.printedOrders] ?: emptySet()

    /**
     * Read, add and trim happen in one edit, so concurrent calls cannot lose each other's ids.
     */
    suspend fun rememberPrinted(orderId: Int) {
        context.dataStore.edit { prefs ->
            val updated = (prefs[Keys.printedOrders] ?: emptySet()) + orderId.toString()
            // The new id is added at the end of the set's iteration order, so takeLast keeps it;
            // with 300 ids stored, adding a 301st drops the first in iteration order, and
            // re-adding a known id changes nothing.
            prefs[Keys.printedOrders] = updated.toList().takeLast(maxRememberedPrints).toSet()
        }
    }

    /**
     * One edit transaction per call; the setters above each write or remove a single key through
     * it.
     */
    private suspend fun put(block: (MutablePreferences) -> Unit) {
        context.dataStore.edit(block)
    }
}
