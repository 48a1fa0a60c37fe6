package com.elnetia.mopshop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Extra colour tokens used alongside the Material3 scheme. */
data class MopColors(
    val success: Color,
    val successContainer: Color,
    val warning: Color,
    val warningContainer: Color,
    val danger: Color,
    val dangerContainer: Color,
    val info: Color,
    val infoContainer: Color,
    val muted: Color,
    val mutedStrong: Color,
    val subtle: Color,
    val hero: Color,
    val onHero: Color,
    val onHeroMuted: Color,
) {
    // Theme.kt's brand colours and the scheme's text colour, read through the palette.
    val indigo: Color get() = Indigo
    val indigoLight: Color get() = IndigoLight
    val ink: Color get() = Ink
    val onSurface: Color @Composable get() = MaterialTheme.colorScheme.onSurface
}
