package com.elnetia.mopshop

import android.content.res.Configuration
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.elnetia.mopshop.data.ShopSettings
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

// Steps on the settings and wallet screens, which scroll: each node is scrolled to before use.

/** The text field labelled [label], scrolled into view. */
fun ShopRule.field(label: String): SemanticsNodeInteraction =
    compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

fun ShopRule.enter(label: String, value: String) {
    field(label).performTextReplacement(value)
}

/**
 * Clicks the [index]th clickable node showing [text], scrolled into view. The click is its semantics action, not a
 * touch, so a network answer that moves the node after the scroll can't make it miss.
 */
fun ShopRule.press(text: String, index: Int = 0) {
    compose.onAllNodes(hasText(text) and hasClickAction())[index].performScrollTo()
        .performSemanticsAction(SemanticsActions.OnClick)
}

/** Clicks the button showing [text] in the open dialog. */
fun ShopRule.confirm(text: String) {
    compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
}

/** Waits until [condition] holds, running the main looper (its clock moved on by [stepSeconds]) between checks. */
fun ShopRule.await(stepSeconds: Long = 0, millis: Long = 15_000, condition: () -> Boolean) {
    try {
        compose.waitUntil(millis) {
            condition() || false.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(stepSeconds)) }
        }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("Not reached; the screen shows ${compose.screenTexts()}", e)
    }
}

/** The settings as ShopStore holds them. */
fun ShopRule.stored(): ShopSettings = runBlocking { app.repository.store.current() }

/** A Swahili text (values-sw). */
fun ShopRule.swahili(id: Int): String =
    app.createConfigurationContext(Configuration().apply { setLocale(Locale("sw")) }).getString(id)
