/*
 * Connects the shop screens to the repository and turns each user action into observable state.
 * Orders, stats, activity, the snapshot and server status are the repository's own StateFlows
 * passed through unchanged, and settings is collected from the repository into a StateFlow.
 * Wallet, profile, pickup, recipient and account-lookup state live in private MutableStateFlows
 * that are exposed read-only. Each action launches in viewModelScope, usually raises a busy flag,
 * awaits a repository Result and maps success or failure into a message, a WalletNotice or a state
 * value; wallet-touching actions then call loadWallet. A withdrawal left "processing" starts a
 * single polling job that keeps the history and balance current and announces the payout once it
 * is paid.
 */
package com.elnetia.mopshop.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elnetia.mopshop.MopShopApplication
import com.elnetia.mopshop.R
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.ActivityEntry
import com.elnetia.mopshop.data.OrderDto
import com.elnetia.mopshop.data.ProfileDto
import com.elnetia.mopshop.data.ProfileEdit
import com.elnetia.mopshop.data.ShopRepository
import com.elnetia.mopshop.data.ShopSettings
import com.elnetia.mopshop.data.ShopSnapshot
import com.elnetia.mopshop.data.StatsDto
import com.elnetia.mopshop.data.WalletResponse
import com.elnetia.mopshop.data.WithdrawalDto
import com.elnetia.mopshop.printer.PrinterDiscovery
import com.elnetia.mopshop.printer.PrinterTarget
import com.elnetia.mopshop.str
import com.elnetia.mopshop.work.Notifications
import com.elnetia.mopshop.work.ShopService
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The application passed in must be a MopShopApplication, because app casts it and repository, and
 * so every flow below, comes from it.
 */
class ShopViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the state of lookupRecipient. It is Idle at first and after clearRecipient, and
     * Checking while a lookup runs; every non-idle state carries the phone it was looked up for.
     */
    sealed interface RecipientState {
        data object Idle : RecipientState
        data class Checking(val phone: String) : RecipientState
        data class Found(val phone: String, val name: String, val masked: String?, val kind: String?) : RecipientState
        data class NotFound(val phone: String, val message: String) : RecipientState
    }

    /**
     * Built only by a successful sendMoney. recipientName is an empty string when the response has
     * no recipient, and balance is the balance the response reports after the transfer.
     */
    data class SendReceipt(
        val amount: Double,
        val recipientName: String,
        val recipientPhone: String?,
        val reference: String?,
        val balance: Double,
    )

    /**
     * Content of a one-off wallet dialog. pending is true only for a withdrawal that was accepted
     * but not yet paid. It is cleared by clearWalletNotice and at the start of requestWithdrawal
     * and setPayoutPin.
     */
    data class WalletNotice(
        val success: Boolean,
        val title: String,
        val message: String,
        val pending: Boolean = false,
        val withdrawalId: Long? = null,
        val reference: String? = null,
    )
    /**
     * Shorthand that hands app to the top-level str helper, so resource strings are resolved
     * through the application rather than an activity.
     */
    private fun str(id: Int, vararg args: Any): String = str(app, id, *args)
    /**
     * payoutWatcher and announcedPayout are shared with later calls from loadWallet and
     * requestWithdrawal, so there is at most one polling job at a time.
     */
    private fun watchProcessingPayouts(announceId: Long?) {
        /**
         * If a watcher is already running, this call returns at once; a non-null announceId
         * becomes the one the running watcher announces.
         */
        if (payoutWatcher?.isActive == true) {
            if (announceId != null) announcedPayout = announceId
            return // one watcher is enough
        }
        /**
         * A fresh watcher started with a null id announces nothing. It only refreshes the history
         * and balance.
         */
        announcedPayout = announceId

        payoutWatcher = viewModelScope.launch {
            val started = System.currentTimeMillis()
            // Check every 10 s, give up after 10 minutes.
            while (System.currentTimeMillis() - started < 10 * 60_000L) {
                // The delay comes before the first check, so the first poll happens 10 s after
                // launch. With the 10-minute limit checked before each delay, that gives at most
                // about 60 polls.
                delay(10_000)

                // A failed history request skips this round without touching any state or ending
                // the loop; the next attempt comes 10 s later.
                val withdrawals = repository.withdrawalHistory().getOrNull() ?: continue
                _withdrawals.value = withdrawals

                // The balance moves the moment a payout settles — keep it current behind the screen.
                repository.wallet().onSuccess { _wallet.value = it }

                // The field is read once into a local so the smart cast holds and the round works
                // on one fixed id, even if a later call replaces the field.
                val announced = announcedPayout
                if (announced != null) {
                    val row = withdrawals.firstOrNull { it.id == announced }
                    when {
                        // A paid row posts the notice once and does not return; the loop goes on
                        // until nothing is processing. A row in any other state posts nothing.
                        row?.status == "paid" -> {
                            // The id is cleared before the notice is posted, so later rounds
                            // cannot announce the same paid row again.
                            announcedPayout = null
                            _walletNotice.value = WalletNotice(
                                success = true,
                                title = str(R.string.notice_withdrawal_paid_title),
                                message = str(
                                    R.string.notice_withdrawal_paid_body,
                                    formatTzs(row.amount),
                                    listOfNotNull(row.network?.name ?: row.provider, row.accountNumber)
                                        .joinToString(" "),
                                ),
                                withdrawalId = row.id,
                                reference = row.paymentReference,
                            )
                        }
                        row == null -> {
                            // The announced payout is missing from the history.
                            _walletNotice.value = WalletNotice(
                                success = false,
                                title = str(R.string.wallet_incomplete_title),
                                message = str(R.string.wallet_incomplete_body),
                            )
                            // Returning ends the whole watcher, so any other processing rows stop
                            // being polled until loadWallet or requestWithdrawal starts a new one.
                            return@launch
                        }
                    }
                }

                // Stop as soon as nothing is in flight — no point polling a settled list.
                if (withdrawals.none { it.status == "processing" }) return@launch
            }
        }
    }

    /**
     * toLong truncates toward zero and the US locale always groups with commas, whatever the
     * device locale. For example, 1234567.9 becomes "TZS 1,234,567".
     */
    private fun formatTzs(amount: Double): String =
        "TZS " + java.text.NumberFormat.getIntegerInstance(java.util.Locale.US).format(amount.toLong())

    /**
     * Re-reads the system notification state into the flow; resumedWork calls it each time the
     * screen resumes.
     */
    fun checkNotifications() { _notificationsEnabled.value = Notifications.enabled(app) }
    private val app = application as MopShopApplication
    /**
     * Internal so other code in the module can reach the same repository instance.
     */
    internal val repository = app.repository
    private val discovery = PrinterDiscovery(application)

    // Combined app state. The store is a source of truth, so we just expose what it emits.
    val settings: StateFlow<ShopSettings> =
        repository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, ShopSettings())
    /**
     * These are the repository's StateFlow objects themselves, so every holder of the repository
     * sees the same values.
     */
    val snapshot: StateFlow<ShopSnapshot> = repository.snapshot
    val orders: StateFlow<List<OrderDto>> = repository.orders
    val stats: StateFlow<StatsDto?> = repository.stats
    val activity: StateFlow<List<ActivityEntry>> = repository.activity

    val serverError: StateFlow<String?> = repository.serverError
    val lastHeartbeat: StateFlow<Long?> = repository.lastHeartbeat
    /**
     * Repository-wide activity flag, separate from the per-feature busy flags this class owns.
     */
    val busy: StateFlow<Boolean> = repository.busy

    /**
     * A single slot for snackbar text. A newer message replaces an unread one, and clearMessage
     * empties it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _signingIn = MutableStateFlow(false)
    val signingIn: StateFlow<Boolean> = _signingIn.asStateFlow()

    /**
     * Stays null until the first successful wallet load; loadWallet uses that null to decide where
     * an error is shown.
     */
    private val _wallet = MutableStateFlow<WalletResponse?>(null)
    val wallet: StateFlow<WalletResponse?> = _wallet.asStateFlow()
    private val _withdrawals = MutableStateFlow<List<WithdrawalDto>>(emptyList())
    val withdrawals: StateFlow<List<WithdrawalDto>> = _withdrawals.asStateFlow()
    /**
     * Shared by requestWithdrawal, setPayoutPin, changePayoutPin and sendMoney. Each sets it on
     * start and clears it when its own request ends.
     */
    private val _walletBusy = MutableStateFlow(false)
    val walletBusy: StateFlow<Boolean> = _walletBusy.asStateFlow()
    private val _pickupBusy = MutableStateFlow(false)
    val pickupBusy: StateFlow<Boolean> = _pickupBusy.asStateFlow()
    private var payoutWatcher: kotlinx.coroutines.Job? = null
    // The withdrawal whose outcome the watcher announces; null once announced, or when none is.
    private var announcedPayout: Long? = null
    private val _walletNotice = MutableStateFlow<WalletNotice?>(null)
    val walletNotice: StateFlow<WalletNotice?> = _walletNotice.asStateFlow()
    /**
     * Returns at once while the flag is set. After either outcome the wallet is reloaded.
     */
    fun confirmPickup(code: String) {
        if (_pickupBusy.value) return
        viewModelScope.launch {
            _pickupBusy.value = true
            repository.confirmPickup(code)
                .onSuccess { _message.value = it.message ?: str(R.string.pickup_ok) }
                .onFailure { _message.value = it.message }
            // loadWallet launches its own coroutine, so the flag below drops without waiting for
            // the wallet to arrive.
            loadWallet()
            _pickupBusy.value = false
        }
    }

    fun clearWalletNotice() { _walletNotice.value = null }

    /**
     * Null when no lookup result is present. A failed lookup stores a response holding only the
     * typed account number and the error message.
     */
    private val _accountLookup = MutableStateFlow<AccountLookupResponse?>(null)
    val accountLookup: StateFlow<AccountLookupResponse?> = _accountLookup.asStateFlow()
    private val _lookupBusy = MutableStateFlow(false)
    val lookupBusy: StateFlow<Boolean> = _lookupBusy.asStateFlow()
    private var lookupJob: kotlinx.coroutines.Job? = null
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()
    // Separate from the shared snackbar message; shown while no wallet has loaded yet.
    private val _walletError = MutableStateFlow<String?>(null)
    val walletError: StateFlow<String?> = _walletError.asStateFlow()
    /**
     * Initialised at construction and refreshed only by checkNotifications.
     */
    private val _notificationsEnabled = MutableStateFlow(Notifications.enabled(application))
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    // Whether customers currently see the shop as online.
    val visibleToCustomers: Boolean get() = repository.effectiveOnline(settings.value, snapshot.value)

    // --- auth & lifecycle -------------------------------------------------------------

    fun signIn(email: String, password: String) {
        // isBlank is also true for whitespace-only input, and in that case no request is sent.
        if (email.isBlank() || password.isBlank()) {
            _message.value = str(R.string.msg_enter_email_password); return
        }
        viewModelScope.launch {
            _signingIn.value = true
            // Clears any earlier message so an old error is not shown during this attempt.
            _message.value = null
            // On success, refresh loads orders, stats and the wallet; it does nothing if a refresh
            // is already running.
            repository.login(email, password)
                .onSuccess { refresh() }
                .onFailure { _message.value = it.message ?: str(R.string.msg_sign_in_failed) }
            _signingIn.value = false
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Runs in sequence in one coroutine: the service is stopped first, then logout is
            // awaited.
            ShopService.stop(getApplication())
            repository.logout()
        }
    }

    // The single on/off control.
    fun setOnline(online: Boolean) {
        // The desired state is stored before the service is touched. Opening logs and then starts
        // the service; closing logs, awaits the heartbeat and only then stops the service.
        viewModelScope.launch {
            repository.store.setDesiredOnline(online)
            if (online) {
                repository.log(str(R.string.log_shop_opened), ActivityEntry.Level.SUCCESS)
                ShopService.start(getApplication())
            } else {
                repository.log(str(R.string.log_shop_closed), ActivityEntry.Level.INFO)
                // Send the heartbeat now, before the service is stopped.
                repository.sendHeartbeat()
                ShopService.stop(getApplication())
            }
        }
    }

    // --- customer wallet ---------------------------------------------------------------

    fun loadWallet() {
        // The two requests run one after the other. A wallet failure goes to walletError while no
        // wallet has loaded yet, and otherwise to the snackbar, so a shown balance stays on
        // screen. A failed history request is ignored.
        viewModelScope.launch {
            repository.wallet()
                .onSuccess { _wallet.value = it; _walletError.value = null }
                .onFailure { if (_wallet.value == null) _walletError.value = it.message else _message.value = it.message }
            repository.withdrawalHistory()
                .onSuccess {
                    _withdrawals.value = it
                    if (it.any { row -> row.status == "processing" }) {
                        // Passing null keeps any id a running watcher already announces, because
                        // watchProcessingPayouts only overwrites it with a non-null id.
                        watchProcessingPayouts(null)
                    }
                }
        }
    }

    /**
     * A "paid" status gives a final notice. Any other status gives a pending notice and a watcher
     * that announces this withdrawalId.
     */
    fun requestWithdrawal(amount: Double, channel: String, provider: String?, accountNumber: String?, payoutPin: String) {
        viewModelScope.launch {
            _walletBusy.value = true
            // Clears an old notice so it cannot show while the new request is in flight.
            _walletNotice.value = null
            repository.requestWithdrawal(amount, channel, provider, accountNumber, payoutPin)
                .onSuccess { response ->
                    if (response.status == "paid") {
                        _walletNotice.value = WalletNotice(
                            success = true,
                            title = str(R.string.notice_withdrawal_paid_title),
                            message = response.message,
                            withdrawalId = response.withdrawalId,
                            reference = response.paymentReference,
                        )
                    } else {
                        _walletNotice.value = WalletNotice(
                            success = true,
                            title = str(R.string.notice_withdrawal_accepted_title),
                            message = response.message,
                            pending = true,
                            withdrawalId = response.withdrawalId,
                            reference = response.paymentReference,
                        )
                        // Keep polling until this payout leaves "processing".
                        watchProcessingPayouts(response.withdrawalId)
                    }
                    // The wallet is reloaded after both outcomes, so the balance and history match
                    // the server.
                    loadWallet()
                }
                .onFailure {
                    _walletNotice.value = WalletNotice(
                        success = false,
                        title = str(R.string.notice_withdrawal_not_sent_title),
                        message = it.message ?: str(R.string.error_try_again),
                    )
                    loadWallet()
                }
            _walletBusy.value = false
        }
    }

    /**
     * Reports through walletNotice. On success it reloads the wallet; on failure it does not.
     */
    fun setPayoutPin(password: String, pin: String, confirm: String) {
        viewModelScope.launch {
            _walletBusy.value = true
            _walletNotice.value = null
            repository.setPayoutPin(password, pin, confirm)
                .onSuccess { message ->
                    _walletNotice.value = WalletNotice(
                        success = true,
                        title = str(R.string.notice_pin_saved),
                        message = message,
                    )
                    loadWallet()
                }
                .onFailure {
                    _walletNotice.value = WalletNotice(
                        success = false,
                        title = str(R.string.notice_pin_not_saved),
                        message = it.message ?: str(R.string.error_try_again),
                    )
                }
            _walletBusy.value = false
        }
    }

    // --- profile in the app ---------------------------------------------------------
    private val _profile = MutableStateFlow<ProfileDto?>(null)
    val profile: StateFlow<ProfileDto?> = _profile.asStateFlow()
    private val _profileBusy = MutableStateFlow(false)
    val profileBusy: StateFlow<Boolean> = _profileBusy.asStateFlow()

    /**
     * A failure is silent and leaves the previous profile in place.
     */
    fun loadProfile() {
        viewModelScope.launch {
            repository.profile().onSuccess { _profile.value = it }
        }
    }

    /**
     * The success value is text shown as the message, after which the profile is reloaded so the
     * screen shows the saved payer.
     */
    fun savePlatformFeePayer(payer: String) {
        viewModelScope.launch {
            _profileBusy.value = true
            repository.savePlatformFeePayer(payer)
                .onSuccess {
                    _message.value = it
                    loadProfile()
                }
                .onFailure { _message.value = it.message }
            _profileBusy.value = false
        }
    }

    fun saveProfile(edit: ProfileEdit) {
        viewModelScope.launch {
            _profileBusy.value = true
            repository.saveProfile(edit)
                .onSuccess {
                    _message.value = it
                    loadProfile()
                }
                .onFailure { _message.value = it.message }
            _profileBusy.value = false
        }
    }

    /**
     * Unlike setPayoutPin, this reports through the shared snackbar message and leaves
     * walletNotice untouched.
     */
    fun changePayoutPin(password: String, currentPin: String, newPin: String, confirm: String) {
        viewModelScope.launch {
            _walletBusy.value = true
            repository.changePayoutPin(password, currentPin, newPin, confirm)
                .onSuccess {
                    _message.value = it
                    loadWallet()
                }
                .onFailure { _message.value = it.message }
            _walletBusy.value = false
        }
    }

    private val _recipient = MutableStateFlow<RecipientState>(RecipientState.Idle)
    val recipient: StateFlow<RecipientState> = _recipient.asStateFlow()
    private val _sendReceipt = MutableStateFlow<SendReceipt?>(null)
    val sendReceipt: StateFlow<SendReceipt?> = _sendReceipt.asStateFlow()
    private val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()
    private var recipientJob: kotlinx.coroutines.Job? = null

    /**
     * Each call cancels the previous lookup before starting, and Checking is shown at once for the
     * new phone.
     */
    fun lookupRecipient(phone: String) {
        recipientJob?.cancel()
        recipientJob = viewModelScope.launch {
            _recipient.value = RecipientState.Checking(phone)
            val result = repository.transferRecipient(phone)
            // A newer lookup may have cancelled this one meanwhile.
            coroutineContext.ensureActive()
            result
                .onSuccess {
                    _recipient.value = RecipientState.Found(
                        phone = phone,
                        name = it.name,
                        masked = it.phoneMasked,
                        kind = it.kind,
                    )
                }
                .onFailure {
                    _recipient.value = RecipientState.NotFound(
                        phone = phone,
                        message = it.message ?: str(R.string.send_not_found),
                    )
                }
        }
    }

    /**
     * Cancelling first means a lookup still waiting on the repository cannot later overwrite Idle.
     */
    fun clearRecipient() {
        recipientJob?.cancel()
        _recipient.value = RecipientState.Idle
    }

    /**
     * The old send error is cleared first. The wallet is reloaded after both outcomes; only
     * success also builds a receipt and resets the recipient.
     */
    fun sendMoney(phone: String, amount: Double, payoutPin: String) {
        viewModelScope.launch {
            _walletBusy.value = true
            _sendError.value = null
            repository.sendMoney(phone, amount, payoutPin)
                .onSuccess {
                    _sendReceipt.value = SendReceipt(
                        amount = it.amount,
                        recipientName = it.recipient?.name ?: "",
                        recipientPhone = it.recipient?.phoneMasked,
                        reference = it.reference,
                        balance = it.balance,
                    )
                    // clearRecipient cancels recipientJob, a separate job, so this coroutine keeps
                    // running to loadWallet.
                    clearRecipient()
                    loadWallet()
                }
                .onFailure {
                    _sendError.value = it.message ?: str(R.string.error_try_again)
                    loadWallet()
                }
            _walletBusy.value = false
        }
    }

    fun clearSendResult() {
        _sendReceipt.value = null
        _sendError.value = null
    }

    /**
     * Same cancel-and-replace pattern as lookupRecipient, with _lookupBusy covering the request.
     */
    fun verifyPayoutAccount(channel: String, provider: String?, accountNumber: String?) {
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            _lookupBusy.value = true
            try {
                val result = repository.verifyPayoutAccount(channel, provider, accountNumber)
                // A cancelled lookup throws here inside try, so finally still runs while the stale
                // result is dropped.
                coroutineContext.ensureActive()
                result
                    .onSuccess { _accountLookup.value = it }
                    .onFailure { _accountLookup.value = AccountLookupResponse(accountNumber = accountNumber,
                        message = it.message) }
            } finally {
                // A cancelled lookup leaves busy alone: a newer one may already have set it.
                if (coroutineContext.isActive) _lookupBusy.value = false
            }
        }
    }

    /**
     * Sets busy to false itself, because the cancelled job's finally skips that step.
     */
    fun clearAccountLookup() {
        lookupJob?.cancel()
        _lookupBusy.value = false
        _accountLookup.value = null
    }

    // Reloads orders, stats and wallet and sends the availability heartbeat now.
    // Guarded so a second tap can't pile up calls.
    fun refresh() {
        // A call made while a refresh runs is dropped, not queued.
        if (_refreshing.value) return
        viewModelScope.launch {
            _refreshing.value = true
            // Each step is awaited in order, so a slow printer probe delays the orders, stats,
            // heartbeat and wallet behind it.
            repository.probePrinters()
            repository.refreshOrders()
            repository.refreshStats()
            repository.sendHeartbeat()
            // A wallet failure here changes nothing, unlike in loadWallet, and the withdrawal
            // history is not reloaded.
            repository.wallet()
                .onSuccess { _wallet.value = it; _walletError.value = null }
            _refreshing.value = false
        }
    }

    /**
     * The work of a visible screen; ShopApp runs it while the screen is resumed and cancels it on
     * pause. The notification state is read again (it may have been changed in the system settings
     * meanwhile), the wallet is loaded, and the printers, orders and today's stats that the home
     * screen shows are reloaded every printer check interval.
     */
    suspend fun resumedWork() {
        // Never returns normally; the loop ends only when the caller cancels the coroutine.
        checkNotifications()
        loadWallet()
        while (true) {
            repository.probePrinters()
            repository.refreshOrders()
            repository.refreshStats()
            // Settings are read again every round, so a change applies from the next wait. For
            // example, 3 is raised to 5 and waits 5000 ms, while 30 waits 30000 ms.
            delay(repository.store.current().printerCheckSeconds.coerceAtLeast(5) * 1000L)
        }
    }

    /**
     * Orders are refreshed and the wallet reloaded whether or not printing succeeded.
     */
    fun printNow(order: OrderDto) {
        viewModelScope.launch {
            repository.printOrder(order)
                .onSuccess { _message.value = str(R.string.msg_order_sent, order.orderId) }
                .onFailure { _message.value = it.message }
            repository.refreshOrders()
            loadWallet()
        }
    }

    // --- printers ----------------------------------------------------------------------

    fun discoverPrinters(): Flow<List<PrinterTarget>> = discovery.discover()

    /**
     * A null target is passed through to the store unchanged.
     */
    fun savePrinter(target: PrinterTarget?, colour: Boolean) {
        viewModelScope.launch {
            repository.store.setPrinter(target, colour)
        }
    }

    /**
     * onResult is called from the coroutine once the test ends. It is not called at all if the
     * ViewModel is cleared first.
     */
    fun testPrinter(target: PrinterTarget, onResult: (String) -> Unit) {
        viewModelScope.launch {
            repository.testPrinter(target)
                .onSuccess { status ->
                    val ink = status.inkLevel?.let { str(R.string.msg_test_ink, it) }.orEmpty()
                    val model = status.makeAndModel.ifBlank { target.displayName }
                    onResult(str(R.string.msg_test_result, model, status.headline) + ink)
                }
                .onFailure { onResult(it.message ?: str(R.string.msg_printer_unreachable)) }
        }
    }

    // --- settings ------------------------------------------------------------------------

    fun setAutoPrint(value: Boolean) = edit { repository.store.setAutoPrint(value) }
    /**
     * Each setter passes its value through edit as given; there is no range check here.
     */
    fun setRequireHealthyPrinter(value: Boolean) = edit { repository.store.setRequireHealthyPrinter(value) }
    fun setTwoSided(value: Boolean) = edit { repository.store.setTwoSided(value) }
    fun setPagesPerMinute(value: Int) = edit { repository.store.setPagesPerMinute(value) }
    fun setInkThreshold(value: Int) = edit { repository.store.setInkLowThreshold(value) }
    fun setPrinterCheckSeconds(value: Int) = edit { repository.store.setPrinterCheckSeconds(value) }
    fun setOrderPollSeconds(value: Int) = edit { repository.store.setOrderPollSeconds(value) }

    fun clearMessage() { _message.value = null }

    /**
     * Fire and forget: no busy flag is set and no result is reported. Work runs in viewModelScope,
     * so it is cancelled when the ViewModel is cleared.
     */
    private fun edit(block: suspend () -> Unit) {
        viewModelScope.launch { block() }
    }
}
