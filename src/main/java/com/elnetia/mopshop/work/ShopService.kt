package com.elnetia.mopshop.work

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.elnetia.mopshop.MopShopApplication
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.ActivityEntry
import com.elnetia.mopshop.data.ShopRepository
import com.elnetia.mopshop.plural
import com.elnetia.mopshop.printer.PrinterStatus
import com.elnetia.mopshop.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Shop Mode foreground service.
 *
 * It keeps three loops running while the shop is logged in:
 *  - printer check   — probes the printers and alerts when one cannot print;
 *  - order check     — refreshes orders and, with auto-print on, prints pending ones;
 *  - heartbeat       — keeps the online state on the server fresh.
 *
 * The loops run only while this service is alive. `START_STICKY` asks the
 * system to bring the service back if it is killed. The [ACTION_GO_OFFLINE]
 * intent closes the shop and stops the service.
 */
class ShopService : Service() {

    companion object {
        private const val HEARTBEAT_SECONDS = 30L

        /** Renewed each heartbeat so a loop stall cannot pin the CPU awake for longer than this. */
        private const val WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000L

        const val ACTION_GO_OFFLINE = "com.elnetia.mopshop.GO_OFFLINE"

        /** Starts the service as a foreground service; a failure to start is ignored. */
        fun start(context: Context) {
            val intent = Intent(context, ShopService::class.java)
            runCatching { context.startForegroundService(intent) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ShopService::class.java))
        }
    }

    /**
     * The three loops share the parent job from startLoops, so an exception escaping one cancels
     * its siblings; the SupervisorJob only keeps it from reaching other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var repository: ShopRepository
    private var loops: Job? = null

    private var inForeground = false
    private var lastNoticeText: String? = null
    private var lastAlertedState: String? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        repository = (application as MopShopApplication).repository
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_GO_OFFLINE -> {
                // Go foreground first, then do the async work.
                startForegroundNotice(str(R.string.notif_closed_customers), str(R.string.log_shop_closed))
                scope.launch {
                    repository.store.setDesiredOnline(false)
                    repository.log(
                        str(R.string.log_shop_closed_notification),
                        ActivityEntry.Level.INFO,
                    )
                    // Report the closed state before stopping.
                    repository.sendHeartbeat()
                    stopSelf()
                }
                // The service is closing, so it should not be recreated if killed before stopSelf
                // runs.
                return START_NOT_STICKY
            }
        }

        // A service started through startForegroundService must call startForeground soon after,
        // so every start command reaches the foreground before doing any other work.
        startForegroundNotice(str(R.string.notif_shop_open), str(R.string.notif_starting))
        renewWakeLock()
        // Repeated start commands only refresh the notice and the wake lock; the loops are
        // launched once per service instance.
        if (loops == null) loops = startLoops()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── Loops ────────────────────────────────────────────────────────────────

    private fun startLoops(): Job = scope.launch {
        launch { printerLoop() }
        launch { orderLoop() }
        launch { heartbeatLoop() }
    }

    private suspend fun printerLoop() {
        var settings = repository.store.current()
        if (!settings.loggedIn) {
            stopSelf()
            return
        }
        // Probe straight away rather than after the first interval.
        var snapshot = repository.probePrinters()
        updateNotice()
        while (true) {
            // Alert once per blocking state; clear it once the printer is usable again.
            if (snapshot.stateCode in PrinterStatus.BLOCKING_STATES &&
                snapshot.stateCode != "not_configured" &&
                snapshot.stateCode != lastAlertedState
            ) {
                val headline = snapshot.headline.ifBlank { str(R.string.printer_no_printer_selected) }
                val hiddenSuffix = if (settings.requireHealthyPrinter)
                    str(R.string.alert_hidden_suffix) else ""
                Notifications.alert(this,
                    str(R.string.alert_printer_title, headline),
                    (snapshot.issues.firstOrNull() ?: headline) + hiddenSuffix)
                lastAlertedState = snapshot.stateCode
            } else if (snapshot.stateCode !in PrinterStatus.BLOCKING_STATES) {
                // Reset only when the state leaves the blocking set, so a move from one blocking
                // state to another alerts again.
                lastAlertedState = null
            }

            // The effective state may have just flipped because the printer
            // stopped working - get that onto the server now rather than on the
            // next heartbeat.
            val effective = repository.effectiveOnline(settings, snapshot)
            if (effective != repository.reportedOnline.value) repository.sendHeartbeat(false)

            // Intervals below 5 seconds are raised to 5, e.g. a setting of 2 waits 5000 ms.
            delay(settings.printerCheckSeconds.coerceAtLeast(5) * 1000L)
            settings = repository.store.current()
            if (!settings.loggedIn) {
                stopSelf()
                return
            }
            snapshot = repository.probePrinters()
            updateNotice()
        }
    }

    private suspend fun orderLoop() {
        var settings = repository.store.current()
        // This loop exits without stopping the service; stopping on logout is left to the printer
        // and heartbeat loops.
        if (!settings.loggedIn) return
        repository.refreshOrders()
        if (settings.autoPrint) repository.printPendingOrders()
        updateNotice()
        while (true) {
            delay(settings.orderPollSeconds.coerceAtLeast(5) * 1000L)
            settings = repository.store.current()
            if (!settings.loggedIn) return
            repository.refreshOrders()
            if (settings.autoPrint) repository.printPendingOrders()
            updateNotice()
        }
    }

    private suspend fun heartbeatLoop() {
        var settings = repository.store.current()
        // Setting desiredOnline to false, as ACTION_GO_OFFLINE does, also ends this loop after at
        // most one more interval.
        while (settings.loggedIn && settings.desiredOnline) {
            repository.sendHeartbeat()
            // With a 30 s heartbeat, the 10-minute lock is re-armed long before it lapses while
            // this loop runs.
            renewWakeLock()
            delay(HEARTBEAT_SECONDS * 1000)
            settings = repository.store.current()
        }
        // Logged out or Shop Mode turned off: announce it, then stop.
        repository.sendHeartbeat()
        stopSelf()
    }

    // ── Notification ─────────────────────────────────────────────────────────

    private suspend fun updateNotice() {
        val settings = repository.store.current()
        val snapshot = repository.snapshot.value
        // Every order in the current list counts as waiting.
        val pending = repository.orders.value.size
        val online = repository.effectiveOnline(settings, snapshot)

        val title = str(if (online) R.string.notif_open_customers else R.string.notif_closed_customers)
        val body = when {
            !snapshot.configured -> str(R.string.notif_no_printer)
            pending == 0 -> str(R.string.notif_no_orders)
            else -> plural(R.plurals.notif_orders_waiting, pending, pending)
        }
        val printerName = snapshot.headline.ifBlank { str(R.string.printer_no_printer_selected) }
        startForegroundNotice(title, str(R.string.notif_detail, printerName, body))
    }

    /**
     * Builds the FGS notification and either promotes the service to the
     * foreground (first call only) or refreshes the visible notice.
     *
     * Does nothing when already in the foreground and the text hasn't changed. Synchronized, as
     * the printer and order loops refresh the notice from different threads.
     */
    @Synchronized
    private fun startForegroundNotice(title: String, body: String) {
        val text = "$title\n$body"
        // The first call always promotes the service, even with unchanged text, because
        // inForeground is still false; later calls with the same title and body post nothing.
        if (inForeground && text == lastNoticeText) return
        lastNoticeText = text
        val notification = Notifications.serviceNotification(this, title, body)
        if (inForeground) {
            // Reusing id 1001 replaces the foreground notification in place. A failed update is
            // ignored, and the previous notice stays up.
            runCatching { NotificationManagerCompat.from(this).notify(1001, notification) }
        } else {
            ServiceCompat.startForeground(
                this,
                1001,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
            inForeground = true
        }
    }

    // ── Wake lock ────────────────────────────────────────────────────────────

    // A partial wake lock with a timeout, renewed on every heartbeat.
    private fun renewWakeLock() {
        val lock = wakeLock ?: (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "mopshop:printing",
        ).apply {
            // Without reference counting, repeated acquire calls do not stack, and one release
            // frees the lock.
            setReferenceCounted(false)
            wakeLock = this
        }
        runCatching { lock.acquire(WAKE_LOCK_TIMEOUT_MS) }
    }

    override fun onDestroy() {
        // The loops are cancelled before the scope, so none of them calls stopSelf or updateNotice
        // during teardown.
        loops?.cancel()
        loops = null
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
        // Cancel anything else still running in the scope.
        scope.cancel()
        // A recreated instance starts from a fresh object, but resetting keeps
        // startForegroundNotice from treating this one as still promoted.
        inForeground = false
        super.onDestroy()
    }
}
