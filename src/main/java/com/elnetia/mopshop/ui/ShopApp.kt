/*
 * Root Compose screen of the shop. It collects the view model's state flows, shows the login
 * screen while signed out, and otherwise shows a scaffold with a top bar, bottom navigation, a
 * snackbar and the tab content. The collected values and both permission launchers are passed down
 * to ShopAppContent. The selected tab is kept locally and survives recreation. Side effects set
 * the system bar icon colours, run the view model's resumed work and turn each message into a
 * snackbar.
 */
package com.elnetia.mopshop.ui

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.elnetia.mopshop.data.OrderDto

// Sets light or dark status and navigation bar icons to match the given background.
@Composable
private fun SystemBarIcons(dark: Boolean) {
    val view = LocalView.current
    // Previews have no real window, so the bar setup is skipped there.
    if (view.isInEditMode) return
    // SideEffect runs after every successful composition, so the icon colours are applied again
    // whenever dark changes.
    SideEffect {
        // If the view's context is not itself an Activity, the cast yields null and nothing is
        // changed.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, view)
        // A light bar appearance means dark icons, so a dark background (dark = true) gets light
        // icons.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
    }
}

@Composable
fun ShopApp(viewModel: ShopViewModel, onLanguageChange: (String) -> Unit) {
    // These flows are only collected while the lifecycle is at least STARTED, and each one
    // recomposes this function when it changes.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val snap by viewModel.snapshot.collectAsStateWithLifecycle()
    val orders by viewModel.orders.collectAsStateWithLifecycle()
    val stats by viewModel.stats.collectAsStateWithLifecycle()
    val activity by viewModel.activity.collectAsStateWithLifecycle()
    val serverError by viewModel.serverError.collectAsStateWithLifecycle()
    val lastOk by viewModel.lastHeartbeat.collectAsStateWithLifecycle()
    val refreshing by viewModel.refreshing.collectAsStateWithLifecycle()
    val signingIn by viewModel.signingIn.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val walletNotice by viewModel.walletNotice.collectAsStateWithLifecycle()
    val recipient by viewModel.recipient.collectAsStateWithLifecycle()
    val sendReceipt by viewModel.sendReceipt.collectAsStateWithLifecycle()
    val sendError by viewModel.sendError.collectAsStateWithLifecycle()
    val wallet by viewModel.wallet.collectAsStateWithLifecycle()
    val walletError by viewModel.walletError.collectAsStateWithLifecycle()
    val withdrawals by viewModel.withdrawals.collectAsStateWithLifecycle()
    val walletBusy by viewModel.walletBusy.collectAsStateWithLifecycle()
    val pickupBusy by viewModel.pickupBusy.collectAsStateWithLifecycle()
    val accountLookup by viewModel.accountLookup.collectAsStateWithLifecycle()
    val lookupBusy by viewModel.lookupBusy.collectAsStateWithLifecycle()
    val notifications by viewModel.notificationsEnabled.collectAsStateWithLifecycle()
    val profile by viewModel.profile.collectAsStateWithLifecycle()
    val profileBusy by viewModel.profileBusy.collectAsStateWithLifecycle()

    // The early return means the tab, snackbar and launcher state below are only created after
    // sign-in, and they are dropped again on sign-out.
    if (!settings.loggedIn) {
        SystemBarIcons(true)
        LoginScreen(signingIn, message, viewModel::signIn)
        return
    }
    SystemBarIcons(isSystemInDarkTheme())

    val context = LocalContext.current
    // rememberSaveable keeps the tab across configuration changes and saved-state restoration.
    val tab = rememberSaveable { mutableStateOf(Tab.HOME) }
    // True while the pickup scanner is open; set once the camera permission is granted.
    val scanningPickup = rememberSaveable { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Any result, whether granted or denied, makes the view model re-check its notification state.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { viewModel.checkNotifications() }
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) scanningPickup.value = true }

    // Runs the view model's resumed work only while the screen is resumed.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels resumedWork when the screen leaves RESUMED and starts it again
        // on each resume. The effect is keyed on lifecycle, so the loop is set up once per
        // lifecycle owner.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            viewModel.resumedWork()
        }
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is
    // clearMessage called. If message changes first, this effect is cancelled and restarted with
    // the new value.
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); viewModel.clearMessage() } }

    val pageBackground = MaterialTheme.colorScheme.background

    Scaffold(
        topBar = { ShopAppTopBar(tab.value) { tab.value = it } },
        bottomBar = { NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 8.dp){ NavItems(tab.value, { tab.value = it }, orders) } },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = pageBackground
    ) { padding ->
        ShopAppContent(scanningPickup, viewModel, context, onLanguageChange, tab, rememberUpdatedState(refreshing), rememberUpdatedState(notifications), notificationPermission, cameraPermission, rememberUpdatedState(settings), rememberUpdatedState(snap), rememberUpdatedState(orders), rememberUpdatedState(stats), rememberUpdatedState(activity), rememberUpdatedState(lastOk), rememberUpdatedState(serverError), rememberUpdatedState(pickupBusy), rememberUpdatedState(busy), rememberUpdatedState(wallet), rememberUpdatedState(walletError), rememberUpdatedState(withdrawals), rememberUpdatedState(walletBusy), rememberUpdatedState(accountLookup), rememberUpdatedState(lookupBusy), rememberUpdatedState(walletNotice), rememberUpdatedState(recipient), rememberUpdatedState(sendReceipt), rememberUpdatedState(sendError), rememberUpdatedState(profile), rememberUpdatedState(profileBusy))(padding)
    }
}

/**
 * Example: online = true on SDK 34 with notifications disabled launches the POST_NOTIFICATIONS
 * request. Going offline, on SDK below 33, or with notifications already enabled, it skips the
 * request.
 */
internal fun toggleOnline(launcher: ManagedActivityResultLauncher<String, Boolean>, model: ShopViewModel, notificationsEnabled: Boolean, online: Boolean) {
    if (online && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsEnabled) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    // setOnline is called at once whatever the permission outcome, since launch returns without
    // waiting for the result.
    model.setOnline(online)
}

/** The current tab's title; away from the settings tab, a settings button opens it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShopAppTopBar(tab: Tab, onTab: (Tab) -> Unit) {
    TopAppBar(
        title = { Text(stringResource(tab.title), fontWeight = FontWeight.ExtraBold) },
        actions = {
            if (tab != Tab.SETTINGS) {
                IconButton(onClick = { onTab(Tab.SETTINGS) }) {
                    Icon(Tab.SETTINGS.icon, contentDescription = stringResource(Tab.SETTINGS.title))
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
    )
}

/** One bottom navigation item per tab; the orders tab carries the number of waiting orders. */
@Composable
internal fun RowScope.NavItems(tab: Tab, onTab: (Tab) -> Unit, orders: List<OrderDto>) {
    Tab.entries.forEach { item ->
        NavigationBarItem(
            selected = item == tab,
            onClick = { onTab(item) },
            icon = {
                BadgedBox(badge = { if (item == Tab.ORDERS && orders.isNotEmpty()) Badge { Text("${orders.size}") } }) {
                    Icon(item.icon, contentDescription = null)
                }
            },
            label = { Text(stringResource(item.label)) },
        )
    }
}
