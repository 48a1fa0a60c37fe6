package com.elnetia.mopshop

import com.elnetia.mopshop.ui.formatTzs
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Transfer
import stubs.Withdrawal

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule
    val shop = ShopRule()

    private val server get() = shop.server
    private fun <T> state(read: () -> T): T = synchronized(server, read)
    private fun balance(id: Int) = state { server.available(server.shop(id)) }

    /** Signs in to shop 7, with [pin] as its payout PIN, and opens the wallet. */
    private fun openWallet(pin: String? = "1234") {
        state { server.shop(7).pin = pin }
        shop.signIn()
        shop.click(shop.text(R.string.tab_wallet))
        shop.waitFor(shop.text(R.string.wallet_history_title))
    }

    /** Waits until the screen shows each of [texts] as a whole text. */
    private fun showsAll(vararg texts: String) = shop.await { shop.compose.screenTexts().containsAll(texts.toList()) }

    @Test
    fun theWalletShowsBalanceEarningsAndHistory() {
        state { server.transfers += Transfer("TR000001", server.shop(8), server.shop(7), 2500.0, null, LocalDateTime.now()) }
        openWallet()
        val earned = state { server.earned(server.shop(7)) }
        val paid = state { server.withdrawals.single().amount }
        showsAll(formatTzs(balance(7)), formatTzs(earned), formatTzs(paid), shop.text(R.string.status_paid),
            "Mwanga Stationers", "+" + formatTzs(2500.0))
    }

    @Test
    fun aWithdrawalIsProcessingThenPaidAndTheBalanceDrops() {
        server.payoutDelayMs = 600_000 // settled below, by hand
        openWallet()
        val before = balance(7)
        // The wallet's mobile-money number is checked with the payout service, which names its holder.
        shop.waitFor("Juma Hassan")
        shop.enter("Amount (Kiasi)", "5000")
        shop.enter("Payout PIN", "1234")
        shop.press(shop.text(R.string.wallet_withdraw_now))
        shop.confirm(shop.text(R.string.wallet_withdraw_now))

        shop.waitFor(shop.text(R.string.wallet_receipt_processing_title))
        val payout = state { server.withdrawals.last() }
        assertEquals(listOf(5000.0, "processing", "0754123456"), state { listOf(payout.amount, payout.status, payout.accountNumber) })
        // Another payout stays in flight, so the watcher polls on after this one is paid.
        val other = state { Withdrawal(server.withdrawals.size + 1L, server.shop(7), 3000.0, "mobile", "M-Pesa", "0754123456",
            null, null, LocalDateTime.now()).also { server.withdrawals += it } }
        state { payout.status = "paid" }
        shop.await(stepSeconds = 10) { shop.shows(shop.text(R.string.wallet_receipt_paid_title)) }
        assertEquals(before - 5000 - 3000, balance(7), 0.0)
        showsAll(formatTzs(before - 8000), shop.text(R.string.wallet_receipt_balance, formatTzs(before - 8000)))

        // Once dismissed, the paid notice stays gone while the watcher polls until the other payout settles.
        shop.press(shop.text(R.string.wallet_receipt_done))
        showsAll(shop.text(R.string.status_processing))
        val paidOut = state { other.status = "paid"; server.withdrawals.filter { it.shop == server.shop(7) }.sumOf { it.amount } }
        shop.await(stepSeconds = 10) { formatTzs(paidOut) in shop.compose.screenTexts() } // the watcher's last poll
        assertFalse(shop.shows(shop.text(R.string.wallet_receipt_paid_title)))
    }

    @Test
    fun theFirstPinIsSetThenChangedAndAWrongOneIsRefused() {
        openWallet(pin = null)
        shop.enter(shop.text(R.string.wallet_shop_password), "print1234")
        shop.enter(shop.text(R.string.wallet_new_pin), "1234")
        shop.enter(shop.text(R.string.wallet_confirm_pin), "1234")
        shop.press(shop.text(R.string.wallet_save_pin))
        shop.waitFor(shop.text(R.string.notice_pin_saved))
        assertEquals("1234", state { server.shop(7).pin })

        // The withdraw form replaces the PIN form and checks the payout account; its answer moves the button.
        shop.waitFor("Juma Hassan")
        shop.press(shop.text(R.string.wallet_change_pin))
        shop.type(shop.text(R.string.wallet_pin_current), "1234")
        shop.type(shop.text(R.string.wallet_new_pin), "5678")
        shop.type(shop.text(R.string.wallet_confirm_pin), "5678")
        shop.confirm(shop.text(R.string.wallet_pin_update))
        shop.waitFor("Payout PIN changed")
        assertEquals("5678", state { server.shop(7).pin })
        shop.await { !shop.shows("Payout PIN changed") } // the snackbar would take the next tap

        // In Settings, a wrong current PIN is refused with the server's message.
        shop.click(shop.text(R.string.tab_settings))
        shop.enter(shop.text(R.string.settings_current_pin), "1111")
        shop.enter(shop.text(R.string.settings_new_pin), "2468")
        shop.enter(shop.text(R.string.settings_confirm_new_pin), "2468")
        shop.press(shop.text(R.string.settings_update_pin))
        shop.waitFor("Incorrect payout PIN. 2 attempt(s) left.")
        assertEquals("5678", state { server.shop(7).pin })
    }

    @Test
    fun sendingMoneyMovesTheAmountToTheRecipient() {
        openWallet()
        val (mine, theirs) = balance(7) to balance(8)
        shop.press(shop.text(R.string.wallet_mode_send))
        shop.enter(shop.text(R.string.send_phone), "0687654321")
        shop.waitFor("Mwanga Stationers")
        shop.enter(shop.text(R.string.send_amount), "2000")
        shop.enter(shop.text(R.string.send_pin), "1234")
        shop.press(shop.text(R.string.wallet_confirm_send))
        shop.confirm(shop.text(R.string.send_button))

        shop.waitFor(shop.text(R.string.send_done_title))
        showsAll(shop.text(R.string.send_done_balance, formatTzs(mine - 2000)))
        assertEquals(listOf(mine - 2000, theirs + 2000), listOf(balance(7), balance(8)))
    }
}
