/*
 * Coordinates the operator app's data: it wraps server calls, the local settings store and IPP
 * printer access behind suspend functions, and publishes results as StateFlows for the UI. Most
 * server calls run through apiCall, which turns any thrown error into a Result failure whose text
 * comes from friendlyApiError; business-rule checks raise that text with error(). Printing runs as
 * a cycle: probePrinters fills the snapshot, refreshOrders fills the pending list, and
 * printPendingOrders prints only while the snapshot is ready, recording each order locally before
 * confirming it. sendHeartbeat reads the same snapshot to report online state, and logout resets
 * the shared flows.
 */
package com.elnetia.mopshop.data

import android.content.Context
import com.elnetia.mopshop.BuildConfig
import com.elnetia.mopshop.R
import com.elnetia.mopshop.printer.IppClient
import com.elnetia.mopshop.printer.IppException
import com.elnetia.mopshop.printer.PrinterReading
import com.elnetia.mopshop.printer.PrinterStatus
import com.elnetia.mopshop.printer.PrinterTarget
import com.elnetia.mopshop.str
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonEncodingException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException

/**
 * Single source of truth for the operator app.
 */
class ShopRepository(internal val context: Context) {

    /**
     * Server client used by every network method here; the session fields it reads are kept in
     * step by the init block below.
     */
    internal val api: ShopApi = ShopApi.create()
    /**
     * IPP client used by probeOne for attributes and jobs and by printOrder to submit documents.
     */
    private val ipp = IppClient(context)
    /**
     * Local store for settings, login state and the set of printed order ids; every call reads it
     * through store.current() so each one works on fresh settings.
     */
    val store = ShopStore(context)

    val settings: Flow<ShopSettings> = store.settings

    /**
     * Latest printer probe result, written by probePrinters and reset by logout; printOrder,
     * printPendingOrders and sendHeartbeat (when probeFirst is false) read it without probing
     * again.
     */
    private val _snapshot = MutableStateFlow(ShopSnapshot())
    val snapshot: StateFlow<ShopSnapshot> = _snapshot.asStateFlow()

    /**
     * Pending orders only, as filtered by refreshOrders; printPendingOrders builds its print queue
     * from this value.
     */
    internal val _orders = MutableStateFlow<List<OrderDto>>(emptyList())
    val orders: StateFlow<List<OrderDto>> = _orders.asStateFlow()

    /**
     * Stays null until refreshStats gets a stats block, and keeps its last value when a later
     * refresh returns none.
     */
    private val _stats = MutableStateFlow<StatsDto?>(null)
    val stats: StateFlow<StatsDto?> = _stats.asStateFlow()

    private val _activity = MutableStateFlow<List<ActivityEntry>>(emptyList())
    val activity: StateFlow<List<ActivityEntry>> = _activity.asStateFlow()

    /**
     * Readable text of the last failure in refreshOrders or sendHeartbeat; a success in either one
     * sets it back to null.
     */
    private val _serverError = MutableStateFlow<String?>(null)
    val serverError: StateFlow<String?> = _serverError.asStateFlow()

    /**
     * Epoch milliseconds of the last heartbeat call that returned without throwing, whatever its
     * success flag was; 0 means none has been sent yet.
     */
    private val _lastHeartbeat = MutableStateFlow(0L)
    val lastHeartbeat: StateFlow<Long> = _lastHeartbeat.asStateFlow()

    /**
     * The online value sent in the last completed heartbeat, which can differ from what the
     * operator wants; logout sets it to false.
     */
    internal val _reportedOnline = MutableStateFlow(false)
    val reportedOnline: StateFlow<Boolean> = _reportedOnline.asStateFlow()

    /**
     * True while printOrder runs; it is set back to false on both success and failure.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Background scope for session bookkeeping. A [SupervisorJob] keeps a failure in one
     * launched block from cancelling the others.
     */
    private val sessionScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keeps the cached [ShopApi.Session] in step with the stored settings, and signs out
     * when the session is reported as expired.
     */
    init {
        // wrapLegacyToken finishes before collection starts, so the first settings value copied
        // into the session already reflects it; collect never returns, so this coroutine lives as
        // long as sessionScope.
        sessionScope.launch {
            store.wrapLegacyToken()
            // Each new settings value overwrites both session fields, so a login or logout saved
            // to the store reaches the API client with no separate call.
            store.settings.collect { s ->
                ShopApi.Session.stationeryId = s.stationeryId
                ShopApi.Session.token = s.apiToken
            }
        }
        // On expiry the local sign-out runs first and the session fields are cleared after it;
        // runCatching keeps a failing logout from skipping that clearing.
        ShopApi.Session.onSessionExpired = {
            sessionScope.launch {
                runCatching { logout() }
                ShopApi.Session.token = ""
                ShopApi.Session.stationeryId = 0
            }
        }
    }

    // --------------------------------------------------------------------------------------
    //  Auth + session
    // --------------------------------------------------------------------------------------

    suspend fun login(email: String, password: String): Result<String> = apiCall {
        // Passes this repository as the receiver-side argument so loginCall can reach the store,
        // api and context; any failure becomes readable text through apiCall.
        loginCall(email, password, this)
    }

    /**
     * Resets the orders, snapshot, stats and reportedOnline flows; the activity log, serverError
     * and lastHeartbeat keep their values.
     */
    suspend fun logout() {
        // The server call is only attempted when the store says someone is logged in, but the
        // local clearing below runs either way.
        val current = store.current()
        if (current.loggedIn) {
            // Best-effort; a failed server call does not stop the local sign-out.
            runCatching { api.logout(current.stationeryId) }
        }
        store.clearLogin()
        _orders.value = emptyList()
        _snapshot.value = ShopSnapshot()
        _stats.value = null
        _reportedOnline.value = false
    }

    // --------------------------------------------------------------------------------------
    //  Shop profile / payout settings
    // --------------------------------------------------------------------------------------

    /** Loads the shop profile from the server. */
    suspend fun profile(): Result<ProfileDto> = apiCall {
        // A reply that claims success but has no profile object is treated as a failure, the same
        // as an explicit refusal.
        val current = store.current()
        val response = api.profile(current.stationeryId)
        val profile = response.profile
        if (!response.success || profile == null) {
            error(response.message ?: context.str(R.string.profile_err_load))
        }
        profile
    }

    /**
     * Persists who pays the platform fee. A refusal message from the server is passed
     * on as-is.
     */
    suspend fun savePlatformFeePayer(payer: String): Result<String> = apiCall {
        // Only the shop id and the payer value are sent, so the other profile fields are left out
        // of this update.
        val current = store.current()
        val payload = mapOf(
            "stationery_id" to current.stationeryId.toString(),
            "platform_fee_payer" to payer
        )
        val response = api.updateProfile(payload)
        if (!response.success) error(response.message ?: context.str(R.string.profile_err_save))
        context.str(R.string.fee_saved)
    }

    /**
     * Saves the shop profile — name, per-page prices and the binding/lamination
     * surcharge, plus the location when one is set.
     */
    suspend fun saveProfile(edit: ProfileEdit): Result<String> = apiCall {
        val current = store.current()
        // The name is checked before the prices, so a form with both a blank name and a bad price
        // reports the name.
        if (edit.name.isBlank()) error(context.str(R.string.profile_err_name))

        val prices = listOf(
            edit.priceBw, edit.priceColour,
            edit.bindingPrice, edit.laminationPrice
        )
        // Rejects negative, infinite and NaN values in all four prices; for example a binding
        // price of -1.0 or Double.NaN fails, while 0.0 is accepted.
        if (prices.any { it < 0 || it.isInfinite() || it.isNaN() }) {
            error(context.str(R.string.profile_err_price))
        }

        // Booleans travel as "1" or "0" and prices as Double.toString text, so 0.5 is sent as
        // "0.5" and 2 as "2.0".
        val payload = mutableMapOf(
            "stationery_id" to current.stationeryId.toString(),
            "name" to edit.name.trim(),
            "price_per_page_bw" to edit.priceBw.toString(),
            "price_per_page_color" to edit.priceColour.toString(),
            "provides_binding" to if (edit.providesBinding) "1" else "0",
            "binding_price" to edit.bindingPrice.toString(),
            "provides_lamination" to if (edit.providesLamination) "1" else "0",
            "lamination_price" to edit.laminationPrice.toString()
        )
        // Coordinates are only sent when the shop has set a location.
        edit.location?.let {
            // Both coordinates pass through OfficeLocation.format before sending.
            payload["latitude"] = OfficeLocation.format(it.latitude)
            payload["longitude"] = OfficeLocation.format(it.longitude)
        }

        val response = api.updateProfile(payload)
        if (!response.success) error(response.message ?: context.str(R.string.profile_err_save))
        log(context.str(R.string.log_profile_saved), ActivityEntry.Level.SUCCESS)
        context.str(R.string.profile_saved)
    }

    // --------------------------------------------------------------------------------------
    //  Pickup
    // --------------------------------------------------------------------------------------

    /** Exchanges a scanned or typed pickup code for the order. */
    suspend fun confirmPickup(rawCode: String): Result<PickupResponse> = apiCall {
        // Normalising and sending the code happen in confirmPickupCall; apiCall only turns its
        // failures into readable text.
        confirmPickupCall(rawCode, this)
    }


    // --------------------------------------------------------------------------------------
    //  MOP Wallet — balance and withdrawals
    // --------------------------------------------------------------------------------------

    /**
     * Loads the shop's wallet as reported by the server.
     */
    suspend fun wallet(): Result<WalletResponse> = apiCall {
        // The whole response is returned rather than only a balance, so callers can read any field
        // it carries.
        val current = store.current()
        val response = api.wallet(current.stationeryId)
        if (!response.success) error(response.message ?: context.str(R.string.err_wallet_load))
        response
    }

    /**
     * Submits a withdrawal for payout.
     *
     * A random request_id is minted per call so the server can recognise a repeated
     * delivery of the same request. [provider] and [accountNumber] are only sent when
     * not blank. [payoutPin] is verified on the server, never here.
     */
    suspend fun requestWithdrawal(
        amount: Double,
        channel: String,
        provider: String?,
        accountNumber: String?,
        payoutPin: String,
    ): Result<WithdrawalOutcome> = apiCall {
        val current = store.current()
        // The amount is truncated to a whole number, so 150.75 is sent as "150", and the same
        // truncated value appears in the log text.
        val payload = mutableMapOf(
            "stationery_id" to current.stationeryId.toString(),
            "amount" to amount.toInt().toString(),
            "channel" to channel,
            "client" to "android",
            "payout_pin" to payoutPin,
            "request_id" to UUID.randomUUID().toString(),
        )
        // Blank or null provider and account values are left out of the payload rather than sent
        // as empty strings.
        if (!provider.isNullOrBlank()) payload["provider"] = provider
        if (!accountNumber.isNullOrBlank()) payload["account_number"] = accountNumber

        val response = api.requestWithdrawal(payload)

        if (!response.success) {
            error(response.message ?: context.str(R.string.err_withdrawal_failed))
        }

        // A successful reply with no status is treated as "processing"; only an exact "paid" picks
        // the paid log text, and every other status logs as accepted.
        val status = response.status ?: "processing"
        log(
            if (status == "paid") {
                context.str(R.string.log_withdrawal_paid, amount.toInt())
            } else {
                context.str(R.string.log_withdrawal_accepted, amount.toInt())
            },
            ActivityEntry.Level.SUCCESS
        )
        // The message falls back to the local accepted text, so the outcome always carries
        // something to show.
        WithdrawalOutcome(
            status = status,
            message = response.message ?: context.str(R.string.withdrawal_accepted),
            withdrawalId = response.withdrawalId,
            paymentReference = response.paymentReference,
        )
    }

    // --------------------------------------------------------------------------------------
    //  Payout PIN — the server enforces the security rules; this only forwards
    // --------------------------------------------------------------------------------------

    /**
     * First-time PIN creation; [password] is sent along to prove identity.
     */
    suspend fun setPayoutPin(
        password: String,
        pin: String,
        confirm: String,
    ): Result<String> = apiCall {
        // Unlike changePayoutPin, the password is always sent here, even when blank.
        val current = store.current()
        val payload = mapOf(
            "stationery_id" to current.stationeryId.toString(),
            "password" to password,
            "payout_pin" to pin,
            "payout_pin_confirmation" to confirm,
            "client" to "android",
        )
        val response = api.setPayoutPin(payload)
        if (!response.success) error(response.message ?: context.str(R.string.err_pin_save))
        log(context.str(R.string.pin_saved), ActivityEntry.Level.SUCCESS)
        // The activity log always uses the local saved text, while the returned string prefers the
        // server's own message.
        response.message ?: context.str(R.string.pin_saved)
    }

    /**
     * Changes or resets an existing PIN. [password] and [currentPin] are only sent when
     * not blank; the server decides which one it needs.
     */
    suspend fun changePayoutPin(
        password: String,
        currentPin: String,
        newPin: String,
        confirm: String,
    ): Result<String> = apiCall {
        val current = store.current()
        // The new PIN and its confirmation are always sent; only the identity proofs below are
        // optional.
        val payload = mutableMapOf(
            "stationery_id" to current.stationeryId.toString(),
            "payout_pin" to newPin,
            "payout_pin_confirmation" to confirm,
            "client" to "android",
        )
        // The blank checks drop empty fields, so the server receives whichever of password and
        // current_pin the operator filled in.
        if (password.isNotBlank()) payload["password"] = password
        if (currentPin.isNotBlank()) payload["current_pin"] = currentPin

        val response = api.changePayoutPin(payload)
        if (!response.success) error(response.message ?: context.str(R.string.err_pin_change))
        log(context.str(R.string.pin_updated), ActivityEntry.Level.SUCCESS)
        response.message ?: context.str(R.string.pin_updated)
    }

    // --------------------------------------------------------------------------------------
    //  Destination verification — check who an account belongs to BEFORE paying them
    // --------------------------------------------------------------------------------------

    /**
     * Asks the server who owns a payout account, as a preview (`preview=1`).
     *
     * An unsuccessful answer that still carries a message is returned to the caller; one
     * without a message is turned into a failure.
     */
    suspend fun verifyPayoutAccount(
        channel: String,
        provider: String?,
        accountNumber: String?,
    ): Result<AccountLookupResponse> = apiCall {
        val current = store.current()
        // preview=1 marks this as a lookup only; the payload otherwise matches the withdrawal
        // fields for channel, provider and account.
        val payload = mutableMapOf(
            "stationery_id" to current.stationeryId.toString(),
            "channel" to channel,
            "client" to "android",
            "preview" to "1",
        )
        if (!provider.isNullOrBlank()) payload["provider"] = provider
        if (!accountNumber.isNullOrBlank()) payload["account_number"] = accountNumber

        val response = api.verifyPayoutAccount(payload)

        // A failed check with no reason leaves nothing to show.
        if (!response.success && response.message.isNullOrBlank()) {
            error(context.str(R.string.err_account_check))
        }
        response
    }

    /**
     * Runs [block] and converts every throwable (including the [IllegalStateException]s thrown
     * above for business-rule violations) into a [Result.failure] carrying a human-friendly
     * message, so HTTP codes, transport errors and JSON problems reach the UI as plain text.
     */
    private suspend fun <T> apiCall(block: suspend () -> T): Result<T> =
        runCatching { block() }
            .fold(
                onSuccess = { Result.success(it) },
                onFailure = { runCatching { throw IllegalStateException(friendlyApiError(it), it) } },
            )

    /**
     * Turns JSON backslash escapes in [s] back into the characters they represent.
     * `\n`, `\r`, `\t`, `\b`, `\f` and `\uXXXX` are decoded; any other escaped character
     * (such as `\"`, `\\` or `\/`) is kept without its backslash.
     *
     * Returns [s] unchanged when it contains no backslash.
     */
    private fun jsonUnescape(s: String): String {
        // Text with no backslash skips the builder entirely and is returned as the same string.
        if (!s.contains('\\')) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            // Index arithmetic, not an indexed `for`: this scanner must skip backslash escapes as it
            // walks, and Kotlin ranges cannot mutate the loop variable.
            val c = s[i]
            // A backslash in the last position has no following character, so it falls to the else
            // branch and is kept as is.
            if (c == '\\' && i + 1 < s.length) {
                when (val next = s[i + 1]) {
                    '"' -> sb.append('"')
                    '\\' -> sb.append('\\')
                    '/' -> sb.append('/')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000C')
                    'u' -> {
                        val hex = s.substring(i + 2, minOf(i + 6, s.length))
                        val cp = if (hex.length == 4) hex.toIntOrNull(16) else null
                        if (cp != null) {
                            sb.append(cp.toChar())
                            i += 6
                            continue
                        }
                        // When the hex part is short or not valid hex, only the `u` is appended
                        // and the index advances by 2, so the digits that follow are copied as
                        // ordinary text.
                        sb.append(next)
                    }
                    // Unknown escape: keep the trailing char literally rather than dropping it.
                    else -> sb.append(next)
                }
                // Every two-character escape consumes both the backslash and the character after
                // it.
                i += 2
            } else {
                sb.append(c)
                i++
            }
        }
        return sb.toString()
    }

    /**
     * Maps any throwable raised by api calls into a short, actionable string.
     *
     * The app's own [IllegalStateException]s with a message pass straight through.
     * Everything else is categorized: HTTP status codes, body parsing and transport
     * failures (no internet, timeout, connection refused, SSL) each get their own text.
     */
    private fun friendlyApiError(error: Throwable): String = when {
        // Messages raised with error() by the methods above arrive here as IllegalStateException
        // and pass through unchanged; one with a blank message falls to the checks below.
        error is IllegalStateException && !error.message.isNullOrBlank() ->
            error.message!!

        // Reading the error body can fail or be empty, and either case yields "" so the regex
        // search simply finds nothing.
        error is HttpException -> {
            // Pull the server's own `message` field, or the first entry of `errors`, out of
            // the error body when present.
            val body = try { error.response()?.errorBody()?.string().orEmpty() } catch (_: Throwable) { "" }
            // The patterns accept escaped quotes inside the captured text.
            val serverMessage = Regex("\"message\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .find(body)?.groupValues?.getOrNull(1)
                ?: Regex("\"errors\"\\s*:\\s*\\{[^\\[]*\\[\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
                    .find(body)?.groupValues?.getOrNull(1)
            // Unescape JSON escapes so the message doesn't reach the UI with raw `\u00e9` in it.
            val cleaned = serverMessage?.let { jsonUnescape(it) }?.takeIf { it.isNotBlank() }
            // 419 and 429 always use the local text and ignore any server message; the other
            // listed codes prefer the server message. For 5xx the body must contain exactly
            // "success":false with no spaces, so a reply written as "success": false shows the
            // code text instead.
            when (error.code()) {
                401 -> cleaned ?: context.str(R.string.err_http_401)
                403 -> cleaned ?: context.str(R.string.err_http_403)
                404 -> cleaned ?: context.str(R.string.err_http_404)
                419 -> context.str(R.string.err_http_419)
                422 -> cleaned ?: context.str(R.string.err_http_422)
                429 -> context.str(R.string.err_http_429)
                // A server message is only used when the body is an explicit failure reply;
                // otherwise the text names the status code.
                in 500..599 -> if (cleaned != null && body.contains("\"success\":false")) {
                    cleaned
                } else {
                    context.str(R.string.err_http_5xx, error.code())
                }
                else -> cleaned ?: context.str(R.string.err_http_other, error.code())
            }
        }

        // These transport checks are ordered from most to least specific, so a timeout or refused
        // connection matches its own text before the general IOException branch.
        error is UnknownHostException -> context.str(R.string.err_no_internet)
        error is SocketTimeoutException -> context.str(R.string.err_timeout)
        error is ConnectException -> context.str(R.string.err_connect)
        error is SSLException -> context.str(R.string.err_ssl)
        // Moshi raises these when the reply body does not match the expected shape.
        error is JsonDataException ||
            error is JsonEncodingException ->
            // The server returned something the adapter couldn't map.
            context.str(R.string.err_unexpected_answer)
        // The exception's own message is shown inside the general network text, with a local
        // fallback when it has none.
        error is IOException -> {
            // Any other transport failure.
            context.str(R.string.err_network, error.message ?: context.str(R.string.err_connection_interrupted))
        }
        else -> error.message.takeIf { it?.isNotBlank() == true } ?: context.str(R.string.err_generic)
    }

    /** Lists past and ongoing withdrawals for the history screen. */
    suspend fun withdrawalHistory(): Result<List<WithdrawalDto>> = apiCall {
        // Any status other than these three exact lowercase values is left out of the list, for
        // example "failed" or "PAID".
        val current = store.current()
        val response = api.withdrawals(current.stationeryId)
        if (!response.success) error(response.message ?: context.str(R.string.err_history_load))
        // Only paid, processing and pending withdrawals are kept.
        response.withdrawals.filter {
            it.status == "paid" || it.status == "processing" || it.status == "pending"
        }
    }

    // --------------------------------------------------------------------------------------
    //  Send money — shop wallet straight to a phone number
    // --------------------------------------------------------------------------------------

    /**
     * Looks up who owns a phone number so the shop can see the recipient before moving
     * any money.
     */
    suspend fun transferRecipient(phone: String): Result<RecipientDto> = apiCall {
        // The phone number is sent exactly as given; no normalisation happens here.
        val current = store.current()
        val payload = mapOf(
            "stationery_id" to current.stationeryId.toString(),
            "phone" to phone,
            "client" to "android"
        )
        val response = api.transferRecipient(payload)
        // The recipient is returned only when the reply is marked successful; a recipient that
        // comes back with success false still becomes a failure.
        response.recipient?.takeIf { response.success }
            ?: error(response.message ?: context.str(R.string.send_not_found))
    }

    /**
     * Sends [amount] to [phone], taken from the shop's own balance.
     *
     * A fresh request_id is minted per call so the server can recognise a repeated delivery
     * of the same request. [payoutPin] is verified server-side.
     */
    suspend fun sendMoney(
        phone: String,
        amount: Double,
        payoutPin: String
    ): Result<SendMoneyResponse> = apiCall {
        // As with withdrawals, the amount is truncated, so 99.9 is sent as "99" and logged as 99.
        val current = store.current()
        val payload = mapOf(
            "stationery_id" to current.stationeryId.toString(),
            "phone" to phone,
            "amount" to amount.toInt().toString(),
            "payout_pin" to payoutPin,
            "request_id" to UUID.randomUUID().toString(),
            "client" to "android"
        )

        val response = api.sendMoney(payload)
        if (!response.success) error(response.message ?: context.str(R.string.err_generic))

        log(context.str(R.string.log_money_sent, amount.toInt()), ActivityEntry.Level.SUCCESS)
        response
    }

    // --------------------------------------------------------------------------------------
    //  Printers
    // --------------------------------------------------------------------------------------

    /** Probes every configured printer and folds the results into a [ShopSnapshot]. */
    suspend fun probePrinters(): ShopSnapshot {
        // With no printers configured the snapshot holds only the probe time and nothing is
        // logged.
        val current = store.current()
        val targets = current.printers()
        if (targets.isEmpty()) {
            val snapshot = ShopSnapshot(checkedAt = System.currentTimeMillis())
            _snapshot.value = snapshot
            return snapshot
        }

        // Printers are probed one after another, and each probe turns its own failures into an
        // unreachable status, so one dead printer does not stop the rest.
        val statuses = targets.map { target -> probeOne(target, current.inkLowThreshold) }
        val snapshot = ShopSnapshot(printers = statuses, checkedAt = System.currentTimeMillis())
        val previous = _snapshot.value
        _snapshot.value = snapshot

        // Only log state changes, not every probe.
        if (previous.stateCode != snapshot.stateCode && previous.checkedAt > 0) {
            log(
                context.str(R.string.log_printer_state, snapshot.headline),
                if (snapshot.ready) ActivityEntry.Level.SUCCESS else ActivityEntry.Level.WARNING
            )
        }
        return snapshot
    }

    /**
     * Errors are never thrown to the caller for IPP problems: each step that raises IppException
     * becomes an unreachable status with that message.
     */
    private suspend fun probeOne(target: PrinterTarget, inkThreshold: Int): PrinterStatus {
        // A failed attributes request ends the probe early, so the jobs request is never made.
        val attrs = try {
            ipp.getPrinterAttributes(target)
        } catch (error: IppException) {
            return PrinterStatus.unreachable(context, target, error.message ?: context.str(R.string.err_printer_unreachable))
        }

        // A reply that isn't "success" leaves the printer's state unreadable.
        if (!attrs.isSuccess) {
            return PrinterStatus.unreachable(
                context, target,
                context.str(R.string.err_printer_replied, attrs.statusName())
            )
        }

        // Any failure while listing jobs is dropped and null is passed on, so the printer can
        // still be read from its attributes alone.
        val jobs = try {
            ipp.getJobs(target)
        } catch (_: Throwable) {
            null
        }

        // Reading the reply can also raise IppException, which is handled the same way as a failed
        // request.
        return try {
            PrinterReading.read(context, target, attrs, jobs, inkThreshold)
        } catch (error: IppException) {
            PrinterStatus.unreachable(context, target, error.message ?: context.str(R.string.err_printer_unreachable))
        }
    }

    /** One-shot test used by the printer setup screen. */
    suspend fun testPrinter(target: PrinterTarget): Result<PrinterStatus> = runCatching {
        // Uses runCatching rather than apiCall, so the failure text is the probe's first issue, or
        // the local unreachable text, as produced here.
        val threshold = store.current().inkLowThreshold
        val status = probeOne(target, threshold)
        if (!status.reachable) error(status.issues.firstOrNull() ?: context.str(R.string.err_printer_unreachable))
        status
    }

    // --------------------------------------------------------------------------------------
    //  Orders
    // --------------------------------------------------------------------------------------

    /** Pulls the current pending queue. Safe to call from the polling loop. */
    suspend fun refreshOrders(): Result<List<OrderDto>> = runCatching {
        // When logged out this returns an empty success and leaves the orders flow and serverError
        // untouched.
        val current = store.current()
        if (!current.loggedIn) return@runCatching emptyList()

        // The pending filter ignores case, so "Pending" and "PENDING" are kept; the flow is
        // replaced only on success, so a failed refresh leaves the last list visible.
        val response = api.fetchOrders(current.stationeryId)
        if (!response.success) error(response.message ?: context.str(R.string.err_order_list))

        // Only orders still pending are kept.
        val pending = response.orders.filter { it.orderStatus.equals("pending", ignoreCase = true) }
        _orders.value = pending
        _serverError.value = null
        pending
    }.onFailure { error -> _serverError.value = friendlyApiError(error) }

    /**
     * Prints every pending order that is not in the stored printed-set, returning the count
     * that were sent to the printer. Stops at the first failure.
     */
    suspend fun printPendingOrders(): Int {
        // Nothing prints unless logged in, auto-print is on and the last snapshot is ready; the
        // snapshot is not probed again here.
        val current = store.current()
        if (!current.loggedIn || !current.autoPrint) return 0
        if (!_snapshot.value.ready) return 0

        // Order ids are compared as strings against the stored set; the remaining orders print in
        // ascending id order.
        val printed = store.printedOrders()
        val queue = _orders.value.filter { it.orderId.toString() !in printed }.sortedBy { it.orderId }

        var count = 0
        for (order in queue) {
            val outcome = printOrder(order)
            // The first failure stops the loop, so later orders wait for the next call rather than
            // jumping ahead of a failed one.
            if (outcome.isSuccess) count++ else break
        }
        // Refreshes only when something printed, so the list drops orders the server now reports
        // as printed.
        if (count > 0) refreshOrders()
        return count
    }

    /** Prints one order: download, submit, then tell the portal. */
    suspend fun printOrder(order: OrderDto): Result<Unit> {
        // Set before the work starts and cleared in the also block below, which runs on both
        // success and failure.
        _busy.value = true
        return runCatching {
            val current = store.current()

            // Colour and mono orders may route to different printers.
            val target = current.printerFor(order.isColour)
                ?: error(context.str(R.string.err_no_printer_setup))

            // Refuse a printer known to lack PDF support, or duplex when the order needs it.
            val printerStatus = _snapshot.value.printers.firstOrNull { it.target?.host == target.host }
            // Snapshot entries are matched by host only; when no entry matches, both capability
            // checks are skipped and printing is attempted anyway.
            if (printerStatus != null && !printerStatus.supportsPdf) {
                error(context.str(R.string.err_printer_no_pdf, target.displayName))
            }
            if (order.bothSides && printerStatus != null && !printerStatus.supportsDuplex) {
                error(context.str(R.string.err_printer_no_duplex, target.displayName))
            }

            // A two-sided order keeps its own value when it already starts with "two-sided", for
            // example "two-sided-short-edge"; otherwise it gets long-edge. A one-sided order
            // follows the shop's twoSided setting, so with that setting on it also prints
            // long-edge.
            val sides = when {
                order.bothSides && order.sides.startsWith("two-sided") -> order.sides
                order.bothSides -> "two-sided-long-edge"
                !current.twoSided -> "one-sided"
                else -> "two-sided-long-edge"
            }

            // The download runs before the try, so a failed or empty download throws before any
            // file needs deleting here.
            val file = downloadDocument(current.stationeryId, order)
            try {
                // The job name is cut to 120 characters, so a long file name is shortened but the
                // order number at the front stays.
                val jobId = ipp.printDocument(
                    target,
                    file.readBytes(),
                    "MOP #${order.orderId} ${order.fileName}".take(120),
                    order.copies,
                    order.isColour,
                    sides
                )

                // Remember it locally *before* telling the network, so a lost confirm call
                // can never cause a reprint.
                store.rememberPrinted(order.orderId)

                // A failed or refused confirm does not fail the order; it only switches the log
                // line to a warning with the not-confirmed suffix.
                val confirmed = runCatching { api.confirmPrint(current.stationeryId, order.orderId) }
                val ok = confirmed.getOrNull()?.success == true
                log(
                    context.str(R.string.log_order_sent, order.orderId, target.displayName) +
                        (if (jobId > 0) context.str(R.string.log_job_suffix, jobId) else "") +
                        if (ok) "" else context.str(R.string.log_not_confirmed_suffix),
                    if (ok) ActivityEntry.Level.SUCCESS else ActivityEntry.Level.WARNING
                )
            } finally {
                // Runs whether printing succeeded or threw, so cached documents do not pile up.
                file.delete()
            }
        }.onFailure { error ->
            log(context.str(R.string.log_order_failed, order.orderId, error.message ?: context.str(R.string.err_generic)), ActivityEntry.Level.ERROR)
        }.also { _busy.value = false }
    }

    /**
     * Runs on the IO dispatcher because it writes the whole body to a file; the caller owns the
     * returned file and must delete it.
     */
    private suspend fun downloadDocument(stationeryId: Int, order: OrderDto): File =
        withContext(Dispatchers.IO) {
            val body = api.downloadDocument(stationeryId, order.orderId)
            // The name depends only on the order id, so a second download of the same order
            // overwrites the earlier file.
            val file = File(context.cacheDir, "order-${order.orderId}.pdf")
            body.byteStream().use { input -> FileOutputStream(file).use { out -> input.copyTo(out) } }
            // A zero-byte document is deleted and reported as empty, so an empty file never
            // reaches the printer.
            if (file.length() == 0L) {
                file.delete()
                error(context.str(R.string.err_document_empty))
            }
            file
        }

    // --------------------------------------------------------------------------------------
    //  Heartbeat
    // --------------------------------------------------------------------------------------

    /**
     * Computes whether this device should present itself as online.
     *
     * That requires the operator to want it, a printer to be configured, every printer to be
     * reachable and the state not to be "disconnected"; when the settings require a healthy
     * printer, the snapshot must also be ready.
     */
    fun effectiveOnline(settings: ShopSettings, snapshot: ShopSnapshot): Boolean {
        // Checks run in order and the first one that fails decides; for example a configured shop
        // with one unreachable printer is offline even when the operator wants to be online and
        // the rest are ready.
        if (!settings.desiredOnline) return false
        if (!snapshot.configured) return false
        if (snapshot.printers.any { !it.reachable }) return false
        if (snapshot.stateCode == "disconnected") return false
        if (settings.requireHealthyPrinter && !snapshot.ready) return false
        return true
    }

    /** Posts status + printer health to the portal. */
    suspend fun sendHeartbeat(probeFirst: Boolean = true): Result<Boolean> = runCatching {
        // When logged out nothing is sent and the result is a successful false.
        val current = store.current()
        if (!current.loggedIn) return@runCatching false

        // With probeFirst false the last stored snapshot is reported as it stands, which may be
        // old.
        val snapshot = if (probeFirst) probePrinters() else _snapshot.value
        val online = effectiveOnline(current, snapshot)

        val payload = mutableMapOf(
            "stationery_id" to current.stationeryId.toString(),
            "status" to if (online) "online" else "offline",
            "app_version" to "${BuildConfig.VERSION_NAME}-android"
        )
        // Printer details are only added when a printer is configured; otherwise three fixed
        // fields report the not-configured state.
        if (snapshot.configured) {
            val worst = snapshot.worst
            // The printer name comes from the worst printer in the snapshot, or is empty when
            // there is none.
            payload["printer_name"] = worst?.target?.displayName.orEmpty()
            payload["printer_connected"] = if (snapshot.connected) "1" else "0"
            payload["printer_ready"] = if (snapshot.ready) "1" else "0"
            payload["printer_state"] = snapshot.stateCode
            // The issue text is capped at 220 characters.
            payload["printer_message"] = snapshot.issues.joinToString("; ").take(220)
            payload["ink_low"] = if (snapshot.inkLow) "1" else "0"
            payload["ink_empty"] = if (snapshot.inkEmpty) "1" else "0"
            payload["paper_out"] = if (snapshot.paperOut) "1" else "0"
            payload["queue_jobs"] = snapshot.queueJobs.toString()
            payload["queue_pages"] = snapshot.queuePages.toString()
            // The wait estimate is worked out from the queue using the shop's pages-per-minute
            // setting.
            payload["queue_wait_minutes"] =
                snapshot.queueWaitMinutes(current.pagesPerMinute).toString()
            // ink_level is left out entirely when the snapshot has no level.
            snapshot.inkLevel?.let { payload["ink_level"] = it.toString() }
            // Duplex is reported only when at least one printer exists and every printer supports
            // it; one simplex printer makes it "0".
            payload["printer_duplex"] =
                if (snapshot.printers.isNotEmpty() && snapshot.printers.all { it.supportsDuplex }) "1" else "0"
        } else {
            // No printer configured: report that state explicitly.
            payload["printer_state"] = "not_configured"
            payload["printer_connected"] = "0"
            payload["printer_ready"] = "0"
        }

        // A thrown error skips the updates below, so lastHeartbeat and reportedOnline change only
        // after the call returns, even when the reply is not marked successful.
        val response = api.heartbeat(payload)
        _lastHeartbeat.value = System.currentTimeMillis()
        _reportedOnline.value = online
        _serverError.value = null
        response.success
    }.onFailure { error -> _serverError.value = friendlyApiError(error) }

    // --------------------------------------------------------------------------------------
    //  Stats + log
    // --------------------------------------------------------------------------------------

    /**
     * Pulls live dashboard stats. Returns a successful [Result] wrapping `null` when not
     * logged in or when the server returned no stats block.
     */
    suspend fun refreshStats(): Result<StatsDto?> = runCatching {
        // Logged out gives a successful null without touching the stats flow.
        val current = store.current()
        if (!current.loggedIn) null
        else api.dashboardStats(current.stationeryId).stats?.also { _stats.value = it }
    }

    /**
     * Entries are kept newest first and the list is capped at 60, so the oldest entry drops off
     * when the 61st arrives.
     */
    fun log(text: String, level: ActivityEntry.Level = ActivityEntry.Level.INFO) {
        val entry = ActivityEntry(System.currentTimeMillis(), text, level)
        _activity.value = (listOf(entry) + _activity.value).take(60)
    }

    /**
     * Pure helpers with no repository state, usable before any instance exists.
     */
    companion object {
        /** Normalises what the operator typed before it is sent to the server. */
        fun normalizeEmail(raw: String): String = raw.replace("\\s+".toRegex(), "").lowercase()

        fun looksLikeEmail(email: String): Boolean =
            email.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}$"))

        /**
         * Finds an `MOP` pickup code in scanned or typed text and returns it in the
         * `MOP-XXXX` form, or an empty string when the input is blank.
         */
        fun extractPickupCode(raw: String): String {
            // Spaces are removed and letters upper-cased first, so " mop 12ab " becomes "MOP12AB"
            // before matching.
            val trimmed = raw.trim().uppercase().replace("\\s+".toRegex(), "")
            // When no code is found, the whole cleaned input is used; for example "ABC123" becomes
            // "MOP-ABC123".
            val match = Regex("MOP-?[A-Z0-9]+").find(trimmed)?.value ?: trimmed
            return when {
                match.isBlank() -> ""
                match.startsWith("MOP-") -> match
                // A code found without its dash has one added, so "MOP12AB" becomes "MOP-12AB".
                match.startsWith("MOP") -> "MOP-" + match.substring(3)
                else -> "MOP-$match"
            }
        }
    }

    /** Result of a withdrawal request, in the shape the UI needs. */
    data class WithdrawalOutcome(
        val status: String,
        val message: String,
        val withdrawalId: Long?,
        val paymentReference: String? = null,
    )
}
