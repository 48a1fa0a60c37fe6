package com.elnetia.mopshop.ui

import androidx.compose.runtime.Composer
import com.elnetia.mopshop.data.ShopSettings
import com.elnetia.mopshop.data.ShopSnapshot
import com.elnetia.mopshop.data.StatsDto

// Re-runs the home screen content with the captured arguments when its scope is recomposed.
class HomeScreenLambda(
    private val settings: ShopSettings,
    private val snapshot: ShopSnapshot,
    private val index: Int,
    private val stats: StatsDto,
    private val items: List<ShopItemDto>,
    private val timestamp: Long,
    private val label: String,
    private val refreshing: Boolean,
    private val enabled: Boolean,
    private val onSelect: (Int) -> Unit,
    private val onRefresh: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onChoosePrinter: () -> Unit,
    private val showBanner: Boolean,
    private val onDismiss: (Boolean) -> Unit,
    private val onLocate: () -> Unit,
    private val tab: Int,
    private val count: Int,
    private val page: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 is the active Composer and p2 the runtime's change bitmask; both are forwarded unchanged
     * as the last two arguments.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments are positional, so their order must match HomeScreenContent's parameters
        // exactly; swapping same-typed ones such as tab, count and page still compiles.
        HomeScreenContent(settings,
            snapshot,
            index,
            stats,
            items,
            timestamp,
            label,
            refreshing,
            enabled,
            onSelect,
            onRefresh,
            onOpenSettings,
            onChoosePrinter,
            showBanner,
            onDismiss,
            onLocate,
            tab,
            count,
            page,
            p1,
            p2)
    }
}
