package com.elnetia.mopshop.ui

import androidx.compose.runtime.Composable

/** Central access point: `MopTheme.colors.mutedStrong` etc. */
object MopTheme {
    /**
     * Composable getter reads the LocalMopColors value the caller's composition provides.
     */
    val colors: MopColors
        @Composable get() = LocalMopColors.current
}
