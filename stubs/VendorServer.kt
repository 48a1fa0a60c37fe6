// Stands in for the vendor's server (ShopApi's POST api/desktop-sync/… endpoints), which can't be had here.
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule
import kotlin.math.roundToLong

/** Someone money can be sent to: a shop or a customer, found by phone. */
interface Account {
    val name: String
    val phone: String
}

class Shop(m: Map<String, Any?>) : Account {
    val id = m.num("id").toInt()
    val email = m["email"] as String
    var password = m["password"] as String
    override var name = m["name"] as String
    override val phone = m["phone"] as String
    var priceBw = m.num("price_per_page_bw")
    var priceColour = m.num("price_per_page_color")
    var providesBinding = m["provides_binding"] == true
    var bindingPrice = m.num("binding_price")
    var providesLamination = m["provides_lamination"] == true
    var laminationPrice = m.num("lamination_price")
    var latitude = m["latitude"] as String? ?: ""
    var longitude = m["longitude"] as String? ?: ""
    /** "student" (the customer pays the fee on top) or "stationery" (taken from the shop's share). */
    var feePayer = m["fee_payer"] as String
    val ownerCanChoose = m["owner_can_choose"] == true
    /** Payout and notice details sent as they are in the wallet (mobile_money_number, can_send_money, …). */
    val walletInfo = m.map("wallet")
    var pin = m["payout_pin"] as String?
    var wrongPins = 0
    val pinLocked get() = wrongPins >= VendorServer.MAX_PIN_TRIES
    var online = false
    /** The fields of the last heartbeat (status, printer_name, printer_state, ink_low, queue_jobs, …). */
    var heartbeat: Map<String, String> = emptyMap()
    var lastHeartbeatAt = 0L
    var device = ""
}

class Customer(override val name: String, override val phone: String, var balance: Double) : Account

class Order(m: Map<String, Any?>, val shop: Shop, val pdf: ByteArray, now: LocalDateTime, feePercent: Double) {
    val id = m.num("order_id").toInt()
    val fileName = m["file_name"] as String
    val pages = m.num("pages", 1.0).toInt()
    val copies = m.num("copies", 1.0).toInt()
    val printType = m["print_type"] as String? ?: "bw"
    val binding = m["binding"] == true
    val lamination = m["lamination"] == true
    val extraNotes = m["extra_notes"] as String?
    val userName = m["user_name"] as String? ?: ""
    val userEmail = m["user_email"] as String? ?: ""
    /** The pickup code, MOP-…. */
    val code = m["code"] as String
    /** Seed ages under a day stay within today, so today's stats hold at any hour. */
    val createdAt: LocalDateTime = m.num("minutes_ago").toLong().let { ago ->
        now.minusMinutes(ago).let { if (ago < 1440) maxOf(it, now.toLocalDate().atStartOfDay()) else it }
    }
    val totalPrice = m.num("total_price", -1.0).takeIf { it >= 0 } ?: (copies * (pages * (if (printType == "color") shop.priceColour else shop.priceBw) +
        (if (binding) shop.bindingPrice else 0.0) + (if (lamination) shop.laminationPrice else 0.0)))
    /** The platform fee taken from the shop's share, fixed by the payer at the time of the order. */
    val fee = if (shop.feePayer == "stationery") (totalPrice * feePercent / 100).roundToLong().toDouble() else 0.0
    val shopAmount get() = totalPrice - fee
    /** "pending" (paid, not printed) → "printed" → "completed" (handed over). */
    var status = m["order_status"] as String? ?: "pending"
    var pickupStatus = m["pickup_status"] as String? ?: "not_picked_up"
}

class Withdrawal(
    val id: Long, val shop: Shop, val amount: Double, val channel: String, val provider: String?,
    val accountNumber: String?, val accountName: String?, val requestId: String?, val requestedAt: LocalDateTime,
) {
    /** "processing" until the payout settles as "paid". */
    var status = "processing"
    val reference = "WD%06d".format(id)
    var processedAt: LocalDateTime? = null
}

class Transfer(
    val reference: String, val from: Shop, val to: Account, val amount: Double, val requestId: String?, val at: LocalDateTime,
)

/**
 * The vendor's server on a free loopback port, with real state. Requests are handled one at a time
 * under this object's lock; a test reading or changing state from another thread takes the same lock
 * (`synchronized(server) { … }`).
 */
class VendorServer private constructor(dir: File, @Volatile var payoutDelayMs: Long) {
    val shops = mutableListOf<Shop>()
    val customers = mutableListOf<Customer>()
    val orders = mutableListOf<Order>()
    val withdrawals = mutableListOf<Withdrawal>()
    val transfers = mutableListOf<Transfer>()
    /** Issued token → shop id. */
    val tokens = mutableMapOf<String, Int>()
    val payoutNetworks: Map<String, Any?>
    /** Known payout accounts (channel, provider, number, name) that verify-payout-account names. */
    val payoutAccounts: List<Map<String, Any?>>
    /** The platform fee's percent and policy text. */
    val feePercent: Double
    private val feePolicy: String
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val timer = Timer("vendor-payouts", true)
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"

    init {
        @Suppress("UNCHECKED_CAST")
        val seed = JSON.fromJson(File(dir, "seed.json").readText()) as Map<String, Any?>
        val now = LocalDateTime.now()
        feePercent = seed.map("platform_fee").num("percent")
        feePolicy = seed.map("platform_fee")["policy"] as String
        payoutNetworks = seed.map("payout_networks")
        payoutAccounts = seed.list("payout_accounts")
        seed.list("shops").mapTo(shops) { Shop(it) }
        seed.list("customers").mapTo(customers) { Customer(it["name"] as String, it["phone"] as String, it.num("balance")) }
        seed.list("orders").mapTo(orders) { Order(it, shop(it.num("shop").toInt()), File(dir, it["pdf"] as String).readBytes(), now, feePercent) }
        seed.list("withdrawals").forEach {
            withdrawals += Withdrawal(withdrawals.size + 1L, shop(it.num("shop").toInt()), it.num("amount"), it["channel"] as String,
                it["provider"] as String?, it["account_number"] as String?, null, null, now.minusMinutes(it.num("minutes_ago").toLong()))
                .apply { status = "paid"; processedAt = requestedAt }
        }
        http.createContext("/") { ex -> respond(ex) }
        http.start()
    }

    fun shop(id: Int) = shops.first { it.id == id }
    fun shop(email: String) = shops.first { it.email == email }

    fun stop() {
        timer.cancel()
        http.stop(0)
    }

    /** The shop's share of its printed and handed-over orders. */
    fun earned(s: Shop) = orders.filter { it.shop == s && it.status != "pending" }.sumOf { it.shopAmount }

    /** Earnings plus money received, less money sent and every payout asked for. */
    fun available(s: Shop) = earned(s) + transfers.filter { it.to == s }.sumOf { it.amount } -
        transfers.filter { it.from == s }.sumOf { it.amount } - withdrawals.filter { it.shop == s }.sumOf { it.amount }

    private class Reply(val code: Int, val json: Map<String, Any?>?, val bytes: ByteArray? = null)

    private fun ok(message: String?, vararg more: Pair<String, Any?>) = Reply(200, mapOf("success" to true, "message" to message, *more))
    private fun fail(message: String, vararg more: Pair<String, Any?>) = Reply(200, mapOf("success" to false, "message" to message, *more))

    private fun respond(ex: HttpExchange) {
        val reply = try {
            val form = ex.requestBody.readBytes().decodeToString().split('&').filter { it.isNotEmpty() }.associate {
                val (k, v) = it.split('=', limit = 2) + ""
                URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
            }
            if (ex.requestMethod != "POST") Reply(405, mapOf("success" to false, "message" to "POST only"))
            else synchronized(this) { route(ex.requestURI.path.removePrefix("/api/desktop-sync/"), form, ex.requestHeaders.getFirst("Authorization")) }
        } catch (e: Exception) {
            Reply(500, mapOf("success" to false, "message" to e.toString()))
        }
        val bytes = reply.bytes ?: JSON.toJson(reply.json).toByteArray()
        ex.responseHeaders.add("Content-Type", if (reply.bytes != null) "application/pdf" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(endpoint: String, f: Map<String, String>, authorization: String?): Reply {
        if (endpoint == "login") {
            val shop = shops.firstOrNull { it.email.equals(f["email"].orEmpty().trim(), ignoreCase = true) }
            if (shop == null || shop.password != f["password"]) return fail("Invalid email or password")
            val token = UUID.randomUUID().toString().replace("-", "")
            tokens[token] = shop.id
            shop.device = f["device_name"].orEmpty()
            return ok("Signed in", "stationery_id" to shop.id, "name" to shop.name, "api_token" to token)
        }
        val token = authorization?.removePrefix("Bearer ")?.trim()
        val shop = tokens[token]?.let { shop(it) }
            ?: return Reply(401, mapOf("success" to false, "message" to "Your session has ended. Please sign in again.", "error" to "reauth"))
        if (f["stationery_id"]?.let { it != shop.id.toString() } == true) return Reply(403, mapOf("success" to false, "message" to "This session belongs to another shop"))
        val now = LocalDateTime.now()
        val order = f["order_id"]?.toIntOrNull()?.let { id -> orders.firstOrNull { it.id == id && it.shop == shop } }
        return when (endpoint) {
            "logout" -> {
                tokens.remove(token)
                ok("Signed out")
            }
            "profile" -> ok(null, "profile" to profileJson(shop))
            "profile-update" -> {
                f["platform_fee_payer"]?.let {
                    if (!shop.ownerCanChoose) return fail("The platform sets who pays the fee for this shop")
                    if (it != "student" && it != "stationery") return fail("Unknown fee payer: $it")
                }
                if (f["name"]?.isBlank() == true) return fail("The shop name is required")
                listOf("price_per_page_bw", "price_per_page_color", "binding_price", "lamination_price", "latitude", "longitude")
                    .firstOrNull { k -> k in f && f[k]!!.toDoubleOrNull().let { it == null || it < 0 && "price" in k } }
                    ?.let { return fail("Invalid value for ${it.replace('_', ' ')}") }
                f["platform_fee_payer"]?.let { shop.feePayer = it }
                f["name"]?.let { shop.name = it.trim() }
                f["price_per_page_bw"]?.let { shop.priceBw = it.toDouble() }
                f["price_per_page_color"]?.let { shop.priceColour = it.toDouble() }
                f["provides_binding"]?.let { shop.providesBinding = it == "1" }
                f["binding_price"]?.let { shop.bindingPrice = it.toDouble() }
                f["provides_lamination"]?.let { shop.providesLamination = it == "1" }
                f["lamination_price"]?.let { shop.laminationPrice = it.toDouble() }
                f["latitude"]?.let { shop.latitude = it }
                f["longitude"]?.let { shop.longitude = it }
                ok("Profile updated")
            }
            "dashboard-stats" -> {
                val today = orders.filter { it.shop == shop && it.createdAt.toLocalDate() == LocalDate.now() }
                ok(null, "stats" to mapOf("orders_today" to today.size, "income_today" to today.sumOf { it.shopAmount },
                    "total_orders" to orders.count { it.shop == shop }))
            }
            "fetch-orders" -> ok(null, "orders" to orders.filter { it.shop == shop && it.status == "pending" }.map(::orderJson))
            "fetch-history" -> ok(null, "orders" to orders.filter { it.shop == shop && it.status != "pending" }.reversed().map(::orderJson))
            "confirm-print" -> when {
                order == null -> fail("Order not found")
                order.status != "pending" -> ok("Order #${order.id} was already confirmed")
                else -> ok("Order #${order.id} marked as printed").also { order.status = "printed" }
            }
            "download-document" -> order?.let { Reply(200, null, it.pdf) } ?: Reply(404, mapOf("success" to false, "message" to "Order not found"))
            "confirm-pickup" -> {
                val code = f["code"].orEmpty().trim().uppercase()
                val o = orders.firstOrNull { it.shop == shop && it.code == code } ?: return fail("No order with pickup code $code at this shop")
                val already = o.pickupStatus == "picked_up"
                o.pickupStatus = "picked_up"
                o.status = "completed"
                Reply(200, mapOf("success" to true, "already" to already, "order_id" to o.id, "document_name" to o.fileName,
                    "message" to if (already) "Order #${o.id} was already picked up" else "Order #${o.id} handed over",
                    "shop_amount" to o.shopAmount, "pickup_status" to o.pickupStatus))
            }
            "wallet" -> Reply(200, walletJson(shop))
            "heartbeat" -> {
                shop.online = f["status"] == "online"
                shop.heartbeat = f
                shop.lastHeartbeatAt = System.currentTimeMillis()
                ok("Status recorded", "online" to shop.online)
            }
            "request-withdrawal" -> {
                withdrawals.firstOrNull { it.shop == shop && f["request_id"] != null && it.requestId == f["request_id"] }?.let {
                    return ok("This withdrawal was already received", "status" to it.status, "code" to "duplicate", "duplicate" to true,
                        "withdrawal_id" to it.id, "payment_reference" to it.reference)
                }
                checkPin(shop, f["payout_pin"])?.let { return fail(it) }
                val amount = f["amount"]?.toDoubleOrNull() ?: return fail("Enter the amount to withdraw")
                if (amount < MIN_WITHDRAWAL) return fail("The minimum withdrawal is ${tzs(MIN_WITHDRAWAL)}")
                if (amount > available(shop)) return fail("The amount is more than your available balance of ${tzs(available(shop))}")
                val channel = f["channel"].orEmpty()
                if (channel !in listOf("mobile", "bank", "lipa")) return fail("Unknown payout channel: $channel")
                val number = f["account_number"] ?: return fail("Enter the account number")
                val w = Withdrawal(withdrawals.size + 1L, shop, amount, channel, f["provider"], number,
                    accountFor(channel, f["provider"], number)?.get("name") as String?, f["request_id"], now)
                withdrawals += w
                timer.schedule(payoutDelayMs) {
                    synchronized(this@VendorServer) { w.status = "paid"; w.processedAt = LocalDateTime.now() }
                }
                ok("Your withdrawal of ${tzs(amount)} is being processed", "status" to w.status, "withdrawal_id" to w.id,
                    "payment_reference" to w.reference)
            }
            "withdrawals" -> ok(null, "withdrawals" to withdrawals.filter { it.shop == shop }.reversed().map(::withdrawalJson))
            "verify-payout-account" -> {
                val number = f["account_number"].orEmpty()
                val net = network(f["provider"])
                val refused = arrayOf("account_number" to number, "verified" to false, "lookup_available" to true)
                if (f["channel"] == "mobile" && net != null && !matchesPrefix(net, number)) return fail("This number is not on ${net["name"]}", *refused)
                val account = accountFor(f["channel"].orEmpty(), f["provider"], number) ?: return fail("No registered name was found for this number", *refused)
                ok(null, "account_number" to number, "name" to account["name"], "verified" to true, "lookup_available" to true,
                    "provider" to (net?.get("name") ?: f["provider"]), "registered_number" to account["number"])
            }
            "set-payout-pin" -> when {
                shop.pin != null -> fail("A payout PIN is already set; change it instead")
                f["password"] != shop.password -> fail("The shop password is incorrect")
                else -> newPin(shop, f)?.let { fail(it) } ?: ok("Payout PIN saved")
            }
            "change-payout-pin" -> {
                val refusal = when {
                    shop.pin == null -> "No payout PIN is set yet"
                    f["password"] != null && f["password"] == shop.password -> null
                    f["current_pin"] != null -> checkPin(shop, f["current_pin"])
                    f["password"] != null -> "The shop password is incorrect"
                    else -> "Enter your current PIN or the shop password"
                }
                refusal?.let { fail(it) } ?: newPin(shop, f)?.let { fail(it) } ?: ok("Payout PIN changed")
            }
            "transfer-recipient" -> {
                val to = account(f["phone"]) ?: return fail("No MOP account uses this number")
                if (to == shop) fail("This is your own shop's number") else ok(null, "recipient" to recipientJson(to))
            }
            "send-money" -> {
                transfers.firstOrNull { it.from == shop && f["request_id"] != null && it.requestId == f["request_id"] }?.let {
                    return ok("This transfer was already received", "reference" to it.reference, "amount" to it.amount,
                        "balance" to available(shop), "recipient" to recipientJson(it.to))
                }
                val to = account(f["phone"]) ?: return fail("No MOP account uses this number")
                if (to == shop) return fail("You can't send money to your own shop")
                checkPin(shop, f["payout_pin"])?.let { return fail(it) }
                val amount = f["amount"]?.toDoubleOrNull()?.takeIf { it > 0 } ?: return fail("Enter the amount to send")
                if (amount > available(shop)) return fail("The amount is more than your available balance of ${tzs(available(shop))}")
                val t = Transfer("TR%06d".format(transfers.size + 1), shop, to, amount, f["request_id"], now)
                transfers += t
                if (to is Customer) to.balance += amount
                ok("Sent ${tzs(amount)} to ${to.name}", "reference" to t.reference, "amount" to amount,
                    "balance" to available(shop), "recipient" to recipientJson(to))
            }
            else -> Reply(404, mapOf("success" to false, "message" to "Unknown endpoint $endpoint"))
        }
    }

    /** Null when [pin] is right; a wrong one counts towards the lock. */
    private fun checkPin(s: Shop, pin: String?): String? = when {
        s.pin == null -> "Set a payout PIN first"
        s.pinLocked -> PIN_LOCKED
        pin == s.pin -> null.also { s.wrongPins = 0 }
        else -> if (++s.wrongPins >= MAX_PIN_TRIES) PIN_LOCKED else "Incorrect payout PIN. ${MAX_PIN_TRIES - s.wrongPins} attempt(s) left."
    }

    private fun newPin(s: Shop, f: Map<String, String>): String? {
        val pin = f["payout_pin"].orEmpty()
        if (pin.length !in 4..6 || !pin.all(Char::isDigit)) return "The PIN must be 4 to 6 digits"
        if (pin != f["payout_pin_confirmation"]) return "The PIN confirmation does not match"
        s.pin = pin
        s.wrongPins = 0
        return null
    }

    private fun account(phone: String?): Account? = last9(phone.orEmpty()).takeIf { it.length == 9 }?.let { d ->
        shops.firstOrNull { last9(it.phone) == d } ?: customers.firstOrNull { last9(it.phone) == d }
    }

    private fun accountFor(channel: String, provider: String?, number: String) = payoutAccounts.firstOrNull {
        it["channel"] == channel && (it["provider"] as String).equals(provider, ignoreCase = true) &&
            (if (channel == "mobile") last9(it["number"] as String) == last9(number) else it["number"] == number.filter(Char::isDigit))
    }

    private fun network(key: String?) = (payoutNetworks.list("mobile") + payoutNetworks.list("bank"))
        .firstOrNull { (it["key"] as String).equals(key, true) || (it["provider"] as String).equals(key, true) }

    @Suppress("UNCHECKED_CAST")
    private fun matchesPrefix(net: Map<String, Any?>, number: String) =
        number.filter(Char::isDigit).removePrefix("255").removePrefix("0").let { d -> (net["prefixes"] as List<String>).any { d.startsWith(it) } }

    private fun profileJson(s: Shop) = mapOf(
        "stationery_name" to s.name, "price_per_page_bw" to s.priceBw, "price_per_page_color" to s.priceColour,
        "provides_binding" to s.providesBinding, "binding_price" to s.bindingPrice, "provides_lamination" to s.providesLamination,
        "lamination_price" to s.laminationPrice, "latitude" to s.latitude, "longitude" to s.longitude,
        "platform_fee" to mapOf("percent" to feePercent, "policy" to feePolicy, "payer" to s.feePayer,
            "owner_can_choose" to s.ownerCanChoose, "owner_choice" to s.feePayer.takeIf { s.ownerCanChoose }),
    )

    private fun orderJson(o: Order) = mapOf(
        "order_id" to o.id, "file_name" to o.fileName, "file_size" to "${(o.pdf.size + 1023) / 1024} KB", "pages" to o.pages,
        "copies" to o.copies, "total_price" to o.totalPrice, "order_status" to o.status, "user_name" to o.userName,
        "user_email" to o.userEmail, "created_at" to o.createdAt.format(TIME), "print_type" to o.printType, "qr_code" to o.code,
        "color_pages" to if (o.printType == "color") o.pages else 0, "bw_pages" to if (o.printType == "color") 0 else o.pages,
        "pickup_status" to o.pickupStatus, "binding" to o.binding, "lamination" to o.lamination, "extra_notes" to o.extraNotes,
        "pages_per_sheet" to 1, "duplex" to "none", "sides" to "one-sided", "sheets" to o.pages * o.copies,
    )

    private fun withdrawalJson(w: Withdrawal) = mapOf(
        "id" to w.id, "amount" to w.amount, "channel" to w.channel, "provider" to w.provider, "account_number" to w.accountNumber,
        "account_name" to w.accountName, "network" to network(w.provider), "status" to w.status, "payment_reference" to w.reference,
        "message" to if (w.status == "processing") "Sending to ${w.accountNumber}…" else null,
        "requested_at" to w.requestedAt.format(TIME), "processed_at" to w.processedAt?.format(TIME),
    )

    private fun recipientJson(a: Account) = mapOf(
        "name" to a.name, "phone_masked" to a.phone.take(4) + "***" + a.phone.takeLast(3), "kind" to if (a is Shop) "shop" else "customer",
    )

    private fun walletJson(s: Shop): Map<String, Any?> {
        val done = orders.filter { it.shop == s && it.status != "pending" }
        fun payouts(status: String) = withdrawals.filter { it.shop == s && it.status == status }.sumOf { it.amount }
        return s.walletInfo + mapOf(
            "success" to true, "gross_earnings" to done.sumOf { it.totalPrice }, "commission_percent" to feePercent,
            "commission_amount" to done.sumOf { it.fee }, "net_earnings" to earned(s), "paid_out" to payouts("paid"),
            "pending_withdrawals" to payouts("pending"), "processing_withdrawals" to payouts("processing"),
            "available_balance" to available(s), "printed_earnings" to earned(s), "printed_orders" to done.size,
            "awaiting_print_earnings" to orders.filter { it.shop == s && it.status == "pending" }.sumOf { it.shopAmount },
            "fee_payer" to s.feePayer, "has_payout_pin" to (s.pin != null), "payout_pin_locked" to s.pinLocked,
            "payout_ready" to (s.pin != null && !s.pinLocked), "network" to network(s.walletInfo["mobile_money_network"] as String?),
            "payout_networks" to payoutNetworks,
            "transfers" to transfers.filter { it.from == s || it.to == s }.reversed().map {
                mapOf("direction" to if (it.to == s) "in" else "out", "amount" to it.amount,
                    "counterparty" to (if (it.to == s) it.from else it.to).name, "reference" to it.reference, "created_at" to it.at.format(TIME))
            },
        )
    }

    companion object {
        const val MAX_PIN_TRIES = 3
        const val MIN_WITHDRAWAL = 1000.0
        const val PIN_LOCKED = "Your payout PIN is locked after too many wrong tries. Change it with your shop password."
        private val JSON = Moshi.Builder().build().adapter(Any::class.java)
        private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** Starts on a free port with the seed in [dir] (stubs/ of the project); settled payouts wait [payoutDelayMs]. */
        fun start(dir: File = File(System.getProperty("basedir") ?: ".", "stubs"), payoutDelayMs: Long = 3000) =
            VendorServer(dir, payoutDelayMs)

        private fun tzs(amount: Double) = String.format(Locale.US, "TZS %,d", amount.toLong())
        private fun last9(phone: String) = phone.filter(Char::isDigit).takeLast(9)
    }
}

private fun Map<String, Any?>.num(key: String, default: Double = 0.0) = (this[key] as Number?)?.toDouble() ?: default

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.map(key: String) = this[key] as Map<String, Any?>? ?: emptyMap()

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.list(key: String) = this[key] as List<Map<String, Any?>>? ?: emptyList()
