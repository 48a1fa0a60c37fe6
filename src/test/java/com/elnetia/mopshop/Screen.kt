/*
 * Walks the unmerged semantics tree from the root, depth first, collecting each node's display
 * texts and then its typed text before moving to its children.
 */
package com.elnetia.mopshop

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot

/** Every text that the screen shows, top to bottom, typed fields included. */
fun ComposeTestRule.screenTexts(): List<String> {
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    // The unmerged tree keeps the texts inside merged buttons and cards as separate entries.
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}
