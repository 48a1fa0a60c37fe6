package com.elnetia.mopshop

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import com.elnetia.mopshop.ui.BrandSplash
import com.elnetia.mopshop.ui.MopShopTheme
import com.elnetia.mopshop.ui.ShopApp
import com.elnetia.mopshop.ui.ShopViewModel

/**
 * The launcher activity: the brand splash, then the shop's screens, in the app's theme and in the
 * language chosen in the settings.
 */
class MainActivity : ComponentActivity() {

    // A factory of its own, bound to this activity's application: the shared default one keeps
    // the first application it was given for the life of the process.
    private val viewModel: ShopViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The manifest starts the activity in the starting theme; the app's own takes over here.
        setTheme(R.style.Theme_MopShop)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MopShopTheme {
                // Saved, so an activity recreated for a new language does not show the splash again.
                var splashDone by rememberSaveable { mutableStateOf(false) }
                if (splashDone) {
                    ShopApp(viewModel, ::changeLanguage)
                } else {
                    BrandSplash { splashDone = true }
                }
            }
        }
    }

    /**
     * Applies "en", "sw" or "" (the system's language). Below API 33 AppLocale restarts the
     * activity itself; from 33 it is restarted here, so the screens are drawn again in the new
     * language.
     */
    private fun changeLanguage(tag: String) {
        AppLocale.set(this, tag)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) recreate()
    }
}
