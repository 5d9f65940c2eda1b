/*
 * Hosts the Compose UI and applies the saved app language. Before the activity context is
 * attached, the language choice is read from shared preferences. A non-system choice wraps the
 * base context in a configuration carrying that locale. onCreate then attaches L10n, takes the
 * stores from the application and passes them to the root screen. restartForLanguage recreates the
 * activity, so attachBaseContext runs again and picks up a newly saved choice.
 */
package com.gallanex.kit

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.gallanex.kit.i18n.AppLanguage
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.RootScreen
import com.gallanex.kit.ui.theme.GallanexKitTheme
import java.util.Locale

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        val preferences = newBase.getSharedPreferences("gallanex-kit", Context.MODE_PRIVATE)
        // A missing key falls back to the system choice, which leaves the base context unchanged.
        val selected = AppLanguage.fromRaw(preferences.getString("appLanguage", AppLanguage.system.rawValue))
        if (selected == AppLanguage.system) {
            super.attachBaseContext(newBase)
        } else {
            val locale = Locale.forLanguageTag(selected.localeID)
            val configuration = Configuration(newBase.resources.configuration)
            configuration.setLocale(locale)
            // Taking the layout direction from the locale lets right-to-left languages mirror the
            // layout.
            configuration.setLayoutDirection(locale)
            super.attachBaseContext(newBase.createConfigurationContext(configuration))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        L10n.attach(this)
        val stores = KitApplication.stores(this)
        setContent {
            GallanexKitTheme {
                RootScreen(
                    stores.scheduleStore,
                    stores.ledgerStore,
                    stores.diaryStore,
                    stores.agendaStore,
                )
            }
        }
    }

    fun restartForLanguage() = recreate()
}
