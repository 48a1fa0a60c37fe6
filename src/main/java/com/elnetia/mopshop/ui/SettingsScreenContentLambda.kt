package com.elnetia.mopshop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.elnetia.mopshop.data.ProfileDto
import com.elnetia.mopshop.data.ShopSettings

/**
 * Composable body in (Composer, Int) form. It stores every argument of SettingsScreenContent and
 * passes them on unchanged, adding the composer and the int it is invoked with as the last two
 * arguments.
 */
class SettingsScreenContentLambda(
    private val settings: ShopSettings,
    private val onBack: () -> Unit,
    private val topBar: @Composable () -> Unit,
    private val bottomBar: @Composable () -> Unit,
    private val onPinChange: (String) -> Unit,
    private val onNameChange: (String) -> Unit,
    private val onEmailChange: (String) -> Unit,
    private val onLanguageChange: (String) -> Unit,
    private val onThemeChange: (String) -> Unit,
    private val onNotificationsChange: (Boolean) -> Unit,
    private val onCurrencyChange: (String) -> Unit,
    private val onSignOut: () -> Unit,
    private val notificationsEnabled: Boolean,
    private val pinBusy: Boolean,
    private val content: Function4<Any?, Any?, Any?, Any?, Any?>,
    private val signedIn: Boolean,
    private val onOpenNotificationSettings: () -> Unit,
    private val pinText: String,
    private val onPinSubmit: (MutableState<String>) -> Unit,
    private val profile: ProfileDto?,
    private val isLoading: Boolean,
    private val onRefresh: () -> Unit,
    private val onTabSelected: (BottomSection) -> Unit,
    private val onDismiss: (MutableState<Int>) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Every call reuses the stored values, so only p1 and p2 can differ from one invoke to the next.
   */
  override operator fun invoke(p1: Composer, p2: Int) {
    SettingsScreenContent(settings, onBack, topBar, bottomBar, onPinChange, onNameChange, onEmailChange, onLanguageChange, onThemeChange, onNotificationsChange, onCurrencyChange, onSignOut, notificationsEnabled, pinBusy, content, signedIn, onOpenNotificationSettings, pinText, onPinSubmit, profile, isLoading, onRefresh, onTabSelected, onDismiss, changed, changed1, changed2, changed3, p1, p2)
  }
}
