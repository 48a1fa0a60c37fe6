/*
 * Lists four navigation tabs, each with a label string resource, a title string resource and a
 * Material icon.
 */
package com.elnetia.mopshop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.elnetia.mopshop.R

/**
 * label and title hold resource IDs, not text, so they need resolving before display.
 */
enum class Tab(val label: Int, val title: Int, val icon: ImageVector) {
    HOME(R.string.tab_shop, R.string.title_home, Icons.Default.Dashboard),
    ORDERS(R.string.tab_orders, R.string.title_orders, Icons.Default.Description),
    WALLET(R.string.tab_wallet, R.string.title_wallet, Icons.Default.AccountBalanceWallet),
    SETTINGS(R.string.tab_settings, R.string.title_settings, Icons.Default.Settings),
}
