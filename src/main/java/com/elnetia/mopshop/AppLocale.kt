package com.elnetia.mopshop

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * The app's language choice: "en", "sw", or "" for the system's. From API 33 the platform keeps
 * it (LocaleManager); below, it is stored here and applied with a Configuration.
 */
object AppLocale {
    private const val PREFS = "app_locale"
    private const val KEY = "tag"

    fun current(context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (context.getSystemService(Context.LOCALE_SERVICE) as LocaleManager).applicationLocales.let { if (it.isEmpty) "" else it[0].language }
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "").orEmpty()
        }

    /** Applies [tag]; from API 33 the platform keeps it, below it is stored and the activity restarted here. */
    fun set(context: Context, tag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            (context.getSystemService(Context.LOCALE_SERVICE) as LocaleManager).applicationLocales = LocaleList.forLanguageTags(tag)
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
            (context as? Activity)?.recreate()
        }
    }

    /** [base] with the chosen language applied, for an activity's attachBaseContext. */
    fun wrap(base: Context): Context {
        val tag = current(base).ifEmpty { return base }
        val config = Configuration(base.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) }
        return base.createConfigurationContext(config)
    }
}
