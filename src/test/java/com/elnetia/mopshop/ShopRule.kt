package com.elnetia.mopshop

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import stubs.VendorServer

/**
 * The app as the operator starts it (MainActivity), pointed at the vendor-server replacement, and with
 * [withPrinter] the printer stand-in (ippeveprinter) running.
 */
class ShopRule(private val withPrinter: Boolean = false) : TestRule {
    lateinit var server: VendorServer
    var printer: LocalPrinter? = null
    val compose = createAndroidComposeRule<MainActivity>()

    private val standIns = object : ExternalResource() {
        override fun before() {
            server = VendorServer.start(payoutDelayMs = 1_000)
            System.setProperty("mopshop.baseUrl", server.baseUrl)
            if (withPrinter) printer = LocalPrinter()
        }

        override fun after() {
            printer?.close()
            server.stop()
        }
    }

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(standIns).around(compose).apply(base, description)

    val app: MopShopApplication get() = ApplicationProvider.getApplicationContext()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits up to [millis] for a node showing [text] (a substring) and returns it. */
    fun waitFor(text: String, millis: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(millis) {
            compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true)[0]
    }

    fun shows(text: String): Boolean = compose.screenTexts().any { text in it }

    /** Lets the splash run out (about 2.75 s on the compose clock). */
    fun passSplash() {
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
    }

    /** Types into the text field labelled [label]. */
    fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    fun click(text: String) {
        compose.onNodeWithText(text).performClick()
    }

    /** Signs in from the sign-in screen and waits for the home tab with the shop's name. */
    fun signIn(email: String = "shop@example.com", password: String = "print1234") {
        passSplash()
        type(text(R.string.login_email), email)
        type(text(R.string.login_password), password)
        click(text(R.string.login_sign_in))
        waitFor("Kalamu Print Shop")
    }
}
