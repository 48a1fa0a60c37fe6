/*
 * Drives the sign-in session through the UI under Robolectric, with no printer: the splash timing,
 * refusal of a malformed email, sign-out behind a confirmation dialog, and sign-out when the
 * server drops the session. The server's token set shows whether a session exists on the server
 * side, and shop.stored() shows the local logged-in flag.
 */
package com.elnetia.mopshop

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest : OperatorSteps(withPrinter = false) {

    @Test
    fun startShowsTheSplashThenTheSignInScreen() {
        // Freezing the compose clock keeps the splash on screen while it is checked.
        shop.compose.mainClock.autoAdvance = false
        shop.compose.waitForIdle()
        assertTrue(shop.shows(shop.text(R.string.splash_subtitle)))
        assertFalse(shop.shows(shop.text(R.string.login_sign_in)))
        // The clock is released again so that passSplash and the later waits can move on.
        shop.compose.mainClock.autoAdvance = true
        shop.passSplash()
        shop.waitFor(shop.text(R.string.login_sign_in))
        assertFalse(shop.shows(shop.text(R.string.splash_subtitle)))
    }

    @Test
    fun blankFieldsAndAMalformedEmailAreRefusedBeforeAnyCall() {
        shop.passSplash()
        tap(shop.text(R.string.login_sign_in))
        shop.waitFor(shop.text(R.string.msg_enter_email_password))
        shop.type(shop.text(R.string.login_email), "shop@example")
        shop.type(shop.text(R.string.login_password), "print1234")
        tap(shop.text(R.string.login_sign_in))
        shop.waitFor(shop.text(R.string.err_email_looks_wrong))
        // No token on the server means no session was created for the rejected form.
        assertTrue(synchronized(server) { server.tokens.isEmpty() })
    }

    @Test
    fun signOutAsksFirstThenReturnsToTheSignInScreen() {
        shop.signIn()
        tab(R.string.tab_settings)
        tap(shop.text(R.string.settings_sign_out))
        shop.waitFor(shop.text(R.string.settings_sign_out_title))
        // With the dialog still open, the local session is unchanged.
        assertTrue(shop.stored().loggedIn)
        shop.confirm(shop.text(R.string.settings_sign_out))
        shop.waitFor(shop.text(R.string.login_sign_in))
        assertFalse(shop.stored().loggedIn)
        // Signing out also removes the token on the server.
        assertTrue(synchronized(server) { server.tokens.isEmpty() })
    }

    @Test
    fun aSessionWithdrawnByTheServerSignsOutLocally() {
        shop.signIn()
        shop.waitFor(shop.text(R.string.home_check_now))
        // Emptying the tokens makes the next refresh meet a session the server no longer knows.
        synchronized(server) { server.tokens.clear() }
        viewModel.refresh()
        shop.waitFor(shop.text(R.string.login_sign_in))
        assertFalse(shop.stored().loggedIn)
    }
}
