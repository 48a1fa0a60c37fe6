package com.elnetia.mopshop

import androidx.test.core.app.ApplicationProvider
import com.elnetia.mopshop.data.ShopApi
import com.elnetia.mopshop.data.ShopRepository
import com.elnetia.mopshop.data.WalletResponse
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How server answers and transport failures reach the operator (friendlyApiError through the calls), and the session's 401 rules. */
@RunWith(RobolectricTestRunner::class)
class ApiErrorsTest {
    private val app: MopShopApplication = ApplicationProvider.getApplicationContext()
    private val server = Scripted()

    @After
    fun stop() {
        server.close()
        System.clearProperty("mopshop.baseUrl")
    }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** A repository whose API client is pointed at [baseUrl], as the app's is by the same property. */
    private fun repo(baseUrl: String = server.url): ShopRepository {
        System.setProperty("mopshop.baseUrl", baseUrl)
        return ShopRepository(app)
    }

    private fun ShopRepository.walletError(): String? = runBlocking { wallet() }.exceptionOrNull()?.message

    /** The text the wallet call fails with when the server answers [code] with [body]. */
    private fun ShopRepository.fails(code: Int, body: String): String? {
        server.code = code
        server.body = body
        return walletError()
    }

    @Test
    fun httpStatusesShowTheServersMessageOrTheirOwnText() {
        val r = repo()
        assertEquals("Token expired", r.fails(401, """{"success":false,"message":"Token expired"}"""))
        assertEquals(text(R.string.err_http_401), r.fails(401, ""))
        assertEquals("Email taken", r.fails(403, """{"success":false,"errors":{"email":["Email taken"]}}"""))
        assertEquals(text(R.string.err_http_404), r.fails(404, "<html>Not here</html>"))
        assertEquals(text(R.string.err_http_419), r.fails(419, """{"message":"CSRF token mismatch"}"""))
        assertEquals(text(R.string.err_http_422), r.fails(422, """{"message":"  "}"""))
        assertEquals(text(R.string.err_http_429), r.fails(429, """{"message":"Slow down"}"""))
        assertEquals("Database down", r.fails(500, """{"success":false,"message":"Database down"}"""))
        assertEquals(text(R.string.err_http_5xx, 503), r.fails(503, """{"success": false,"message":"Database down"}"""))
        assertEquals(text(R.string.err_http_5xx, 502), r.fails(502, """{"message":"Bad gateway"}"""))
        assertEquals("No coffee", r.fails(418, """{"message":"No coffee"}"""))
        assertEquals(text(R.string.err_http_other, 418), r.fails(418, ""))
        // A refusal inside a 200 passes its own message through, or the call's local text.
        assertEquals("Wallet frozen", r.fails(200, """{"success":false,"message":"Wallet frozen"}"""))
        assertEquals(text(R.string.err_wallet_load), r.fails(200, """{"success":false}"""))
    }

    @Test
    fun aServersMessageIsUnescaped() {
        assertEquals(
            "Café \"A\\B\"/C\n\r\t\b\u000C uZZ12 q",
            repo().fails(422, """{"message":"Caf\u00e9 \"A\\B\"\/C\n\r\t\b\f \uZZ12 \q"}"""),
        )
    }

    @Test
    fun malformedRepliesAreUnexpectedAndLooseValuesAreRead() {
        val r = repo()
        assertEquals(text(R.string.err_unexpected_answer), r.fails(200, "[1, 2]"))
        assertEquals(text(R.string.err_unexpected_answer), r.fails(200, """{"success" true}"""))

        server.body = """{"success":"1","available_balance":" 1500.50 ","gross_earnings":true,"paid_out":"n/a",
            "commission_percent":null,"printed_orders":"3.0","has_payout_pin":1,"payout_pin_locked":"false",
            "notify_sms":" TRUE ","can_send_money":null,"payout_ready":"0"}"""
        assertEquals(
            WalletResponse(success = true, availableBalance = 1500.5, grossEarnings = 1.0, printedOrders = 3, hasPayoutPin = true, notifySms = true),
            runBlocking { r.wallet() }.getOrThrow(),
        )
        server.body = """{"success":"true","status":"processing","withdrawal_id":"42.0"}"""
        assertEquals(42L, runBlocking { r.requestWithdrawal(5000.0, "mobile", "Mpesa", "0754123456", "1234") }.getOrThrow().withdrawalId)
    }

    @Test
    fun transportFailuresEachHaveTheirOwnText() {
        val refused = ServerSocket(0).use { it.localPort }
        fun error(baseUrl: String, proxyHost: String, proxyPort: Int) = viaProxy(proxyHost, proxyPort) { repo(baseUrl).walletError() }
        assertEquals(text(R.string.err_connect), error("http://127.0.0.1:$refused/", "127.0.0.1", refused))
        // A bracketed name is refused by the resolver itself, without any lookup.
        assertEquals(text(R.string.err_no_internet), error("http://127.0.0.1:$refused/", "[no-such-host]", refused))
        RawPort("HTTP/1.1 200 Connection established\r\n\r\n", "no TLS here\r\n").use { plain ->
            assertEquals(text(R.string.err_ssl), error("https://127.0.0.1:${plain.port}/", "127.0.0.1", plain.port))
        }
        RawPort().use { hangsUp ->
            val message = error("http://127.0.0.1:${hangsUp.port}/", "127.0.0.1", hangsUp.port)
            assertTrue(message, message!!.startsWith(text(R.string.err_network, "")))
        }
        // Waits out the client's 15-second connect timeout.
        JammedPort().use { jammed ->
            assertEquals(text(R.string.err_timeout), error("http://127.0.0.1:$refused/", "127.0.0.1", jammed.port))
        }
    }

    @Test
    fun onlyA401WithReauthOnATokenRequestSignsTheShopOut() {
        val r = repo()
        val expired = AtomicInteger()
        val signOut = ShopApi.Session.onSessionExpired
        ShopApi.Session.onSessionExpired = { expired.incrementAndGet(); signOut?.invoke() }
        val reauth = """{"success":false,"message":"Session ended","error":"reauth"}"""
        fun loggedIn() = runBlocking { r.store.current() }.loggedIn

        // A request that carried no token has none to withdraw.
        runBlocking { r.store.saveLogin(7, "Kalamu Print Shop", "shop@example.com", "") }
        pollUntil { ShopApi.Session.stationeryId == 7 && ShopApi.Session.token == "" }
        assertEquals("Session ended", r.fails(401, reauth))
        assertEquals(null, server.authorization)

        runBlocking { r.store.saveLogin(7, "Kalamu Print Shop", "shop@example.com", "tok-1") }
        pollUntil { ShopApi.Session.token == "tok-1" }
        // Without the marker a 401 is an ordinary refusal.
        assertEquals(text(R.string.err_http_401), r.fails(401, """{"success":false}"""))
        assertEquals("Bearer tok-1", server.authorization)
        assertEquals(0, expired.get())
        assertEquals("tok-1", ShopApi.Session.token)
        assertTrue(loggedIn())

        assertEquals("Session ended", r.fails(401, reauth))
        assertEquals(1, expired.get())
        pollUntil { !loggedIn() }
        assertEquals("", ShopApi.Session.token)
        assertEquals("", runBlocking { r.store.current() }.apiToken)
    }
}

/**
 * Runs [block] with [host]:[port] as the HTTP(S) proxy. Loopback addresses bypass it, so only the client's retry on the
 * vendor's second host goes there: that retry stays on this machine and its failure is the one the call reports.
 */
private fun <T> viaProxy(host: String, port: Int, block: () -> T): T {
    val schemes = listOf("http", "https")
    schemes.forEach { System.setProperty("$it.proxyHost", host); System.setProperty("$it.proxyPort", "$port") }
    try {
        return block()
    } finally {
        schemes.forEach { System.clearProperty("$it.proxyHost"); System.clearProperty("$it.proxyPort") }
    }
}

/** A server answering every request with [code] and [body]; it notes each request's Authorization header. */
private class Scripted : AutoCloseable {
    @Volatile var code = 200
    @Volatile var body = ""
    @Volatile var authorization: String? = null
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            authorization = ex.requestHeaders.getFirst("Authorization")
            ex.requestBody.readBytes()
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${http.address.port}/"

    override fun close() = http.stop(0)
}

/** A loopback port that answers each read with the next of [answers], then hangs up. */
private class RawPort(private vararg val answers: String) : AutoCloseable {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port get() = socket.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                runCatching {
                    client.use { c ->
                        c.soTimeout = 5_000
                        val buffer = ByteArray(8192)
                        answers.forEach { c.getInputStream().read(buffer); c.getOutputStream().write(it.toByteArray()) }
                        c.getInputStream().read(buffer)
                    }
                }
            }
        }
    }

    override fun close() = socket.close()
}

/** A loopback port whose accept queue is full, so a new connection to it times out. */
private class JammedPort : AutoCloseable {
    private val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val fillers = List(2) { Socket(InetAddress.getLoopbackAddress(), socket.localPort) }
    val port get() = socket.localPort

    override fun close() {
        fillers.forEach(Socket::close)
        socket.close()
    }
}
