/*
 * Renders the shop app's main content for whichever bottom tab is selected, feeding each screen
 * the current values of Compose state objects and ShopViewModel method references as callbacks. A
 * caller builds ShopAppContent with all the state holders, permission launchers and the view
 * model, then invokes it with the scaffold's inner padding. Reading each State's value during
 * composition subscribes this content, so a change in the view model's data redraws the screen
 * that uses it. The tab and scanningPickup flags are mutable here: switching tabs and closing the
 * pickup scanner both write to them directly.
 */
package com.elnetia.mopshop.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elnetia.mopshop.AppLocale
import com.elnetia.mopshop.data.AccountLookupResponse
import com.elnetia.mopshop.data.ActivityEntry
import com.elnetia.mopshop.data.OrderDto
import com.elnetia.mopshop.data.ProfileDto
import com.elnetia.mopshop.data.ShopSettings
import com.elnetia.mopshop.data.ShopSnapshot
import com.elnetia.mopshop.data.StatsDto
import com.elnetia.mopshop.data.WalletResponse
import com.elnetia.mopshop.data.WithdrawalDto
import com.elnetia.mopshop.work.Notifications

/**
 * Owns no data itself; every State field is read during composition and the MutableState fields
 * are written back from callbacks, while the two launchers hand permission requests to handlers
 * set up by the caller.
 */
internal class ShopAppContent(
    private val scanningPickup: MutableState<Boolean>,
    private val viewModel: ShopViewModel,
    private val context: Context,
    private val onLanguageChange: (String) -> Unit,
    private val tab: MutableState<Tab>,
    private val refreshing: State<Boolean>,
    private val notificationsEnabled: State<Boolean>,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val settings: State<ShopSettings>,
    private val snapshot: State<ShopSnapshot>,
    private val orders: State<List<OrderDto>>,
    private val stats: State<StatsDto?>,
    private val activity: State<List<ActivityEntry>>,
    private val lastHeartbeat: State<Long?>,
    private val serverError: State<String?>,
    private val pickupBusy: State<Boolean>,
    private val busy: State<Boolean>,
    private val wallet: State<WalletResponse?>,
    private val walletError: State<String?>,
    private val withdrawals: State<List<WithdrawalDto>>,
    private val walletBusy: State<Boolean>,
    private val accountLookup: State<AccountLookupResponse?>,
    private val lookupBusy: State<Boolean>,
    private val walletNotice: State<ShopViewModel.WalletNotice?>,
    private val recipient: State<ShopViewModel.RecipientState>,
    private val sendReceipt: State<ShopViewModel.SendReceipt?>,
    private val sendError: State<String?>,
    private val profile: State<ProfileDto?>,
    private val profileBusy: State<Boolean>
) {
    // As an operator invoke, callers write content(innerPadding); the padding keeps all four
    // screens clear of the surrounding scaffold's bars.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Box(
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // Only the branch for the current tab is composed, so switching tabs removes the
            // previous screen from composition and builds the new one from the current state
            // values.
            when (tab.value) {
                Tab.HOME -> {
                    // Pulling down on the home screen calls refresh, and the indicator stays
                    // visible for as long as refreshing.value is true.
                    PullToRefreshBox(
                        isRefreshing = refreshing.value,
                        onRefresh = viewModel::refresh
                    ) {
                        HomeScreen(
                            settings = settings.value,
                            snapshot = snapshot.value,
                            waitingOrders = orders.value.size,
                            stats = stats.value,
                            activity = activity.value,
                            lastHeartbeat = lastHeartbeat.value ?: 0L,
                            serverError = serverError.value,
                            refreshing = refreshing.value,
                            notificationsEnabled = notificationsEnabled.value,
                            pickupBusy = pickupBusy.value,
                            onToggleOnline = { toggleOnline(notificationPermission, viewModel, notificationsEnabled.value, it) },
                            onRefresh = viewModel::refresh,
                            onChoosePrinter = { tab.value = Tab.SETTINGS },
                            onConfirmPickup = viewModel::confirmPickup,
                            onOpenNotificationSettings = {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // From Android 13 (TIRAMISU), posting notifications needs the
                                    // POST_NOTIFICATIONS runtime permission, so the app asks for
                                    // it; older versions have no such permission and go to the
                                    // system settings screen instead.
                                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                } else {
                                    openNotificationSettings(context)
                                }
                            },
                            onScanPickup = {
                                cameraPermission.launch(Manifest.permission.CAMERA)
                            }
                        )
                    }
                }

                Tab.ORDERS -> {
                    PullToRefreshBox(
                        isRefreshing = refreshing.value,
                        onRefresh = viewModel::refresh
                    ) {
                        // PullToRefreshBox picks up the pull through nested scrolling; the
                        // orders list scrolls, so the gesture reaches it.
                        OrdersScreen(
                            orders = orders.value,
                            autoPrint = settings.value.autoPrint,
                            printerReady = snapshot.value.ready,
                            busy = busy.value,
                            onPrint = viewModel::printNow,
                            pickupBusy = pickupBusy.value,
                            onConfirmPickup = viewModel::confirmPickup,
                            onScanPickup = {
                                cameraPermission.launch(Manifest.permission.CAMERA)
                            }
                        )
                    }
                }

                Tab.WALLET -> {
                    // The wallet tab has no pull-to-refresh wrapper. Loading here goes through
                    // the load callback passed to WalletScreen.
                    WalletScreen(
                        wallet.value,
                        walletError.value,
                        withdrawals.value,
                        walletBusy.value,
                        viewModel::loadWallet,
                        viewModel::requestWithdrawal,
                        viewModel::setPayoutPin,
                        viewModel::verifyPayoutAccount,
                        accountLookup.value,
                        lookupBusy.value,
                        walletNotice.value,
                        viewModel::clearWalletNotice,
                        SendUi(
                            recipient.value,
                            sendReceipt.value,
                            sendError.value
                        ),
                        viewModel::lookupRecipient,
                        viewModel::clearRecipient,
                        viewModel::sendMoney,
                        viewModel::clearSendResult,
                        viewModel::changePayoutPin
                    )
                }

                Tab.SETTINGS -> {
                    // Copying wallet.value into a local lets Kotlin smart-cast it after the null
                    // check; for example, a null wallet gives false for the payout PIN flag.
                    val currentWallet = wallet.value
                    SettingsScreen(
                        settings.value,
                        viewModel::discoverPrinters,
                        viewModel::savePrinter,
                        viewModel::testPrinter,
                        viewModel::setAutoPrint,
                        viewModel::setRequireHealthyPrinter,
                        viewModel::setTwoSided,
                        viewModel::setPagesPerMinute,
                        viewModel::setInkThreshold,
                        viewModel::setPrinterCheckSeconds,
                        viewModel::setOrderPollSeconds,
                        currentWallet != null && currentWallet.hasPayoutPin,
                        walletBusy.value,
                        viewModel::setPayoutPin,
                        viewModel::changePayoutPin,
                        notificationsEnabled.value,
                        {
                            // Unlike the home screen, settings always opens the system
                            // notification screen and never asks for the runtime permission.
                            openNotificationSettings(context)
                        },
                        AppLocale.current(context),
                        onLanguageChange,
                        profile.value,
                        profileBusy.value,
                        viewModel::loadProfile,
                        viewModel::saveProfile,
                        viewModel::savePlatformFeePayer,
                        viewModel::signOut
                    )
                }
            }
        }
        // The dialog is drawn after the Box rather than inside a tab branch, so it overlays
        // whichever tab is showing.
        if (scanningPickup.value) {
            PickupScannerDialog(
                { raw ->
                    scanningPickup.value = false
                    // The raw scanned text goes to the same confirmPickup method that the home and
                    // orders screens use.
                    viewModel.confirmPickup(raw)
                },
                {
                    // Dismissing only hides the dialog; nothing is sent to the view model.
                    scanningPickup.value = false
                }
            )
        }
    }

    // Placing the helper in the companion object means it needs no instance state; it takes the
    // Context as a parameter.
    companion object {
        // Failures to open the system settings screen are ignored.
        private fun openNotificationSettings(context: Context) {
            // runCatching also catches exceptions such as ActivityNotFoundException when no
            // activity can handle the intent, so a tap here cannot crash the app.
            runCatching {
                context.startActivity(
                    Notifications.settingsIntent(context)
                )
            }
        }
    }
}
