/*
 * Shows the app's root screen: a bottom navigation bar switches between five modules, and the
 * chosen module's screen fills the space above it. The selected module is a number kept in Compose
 * state and also stored in shared preferences, so the choice is restored on the next launch. After
 * the scaffold, storage errors reported by the schedule and agenda stores are shown as alerts
 * until the user dismisses them.
 */
package com.gallanex.kit.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.automirrored.filled.StickyNote2
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.agenda.AgendaScreen
import com.gallanex.kit.ui.common.KitMessageAlert
import com.gallanex.kit.ui.diary.DiaryScreen
import com.gallanex.kit.ui.ledger.LedgerScreen
import com.gallanex.kit.ui.schedule.ScheduleScreen
import com.gallanex.kit.ui.settings.SettingsScreen
import com.gallanex.kit.ui.theme.kitPalette

/**
 * Module number for the agenda, used both as its tab's number and as the default when no valid
 * choice is stored.
 */
private const val AgendaModule = 4

@Composable
fun RootScreen(
    scheduleStore: ScheduleStore,
    ledgerStore: LedgerStore,
    diaryStore: DiaryStore,
    agendaStore: AgendaStore,
) {
    val context = LocalContext.current
    val palette = kitPalette()
    // Keyed on the context, so the preferences object is fetched again only when the context
    // changes.
    val preferences = remember(context) {
        context.getSharedPreferences("gallanex-kit", Context.MODE_PRIVATE)
    }
    // Unkeyed, so the stored value is read only on first composition; later changes come from the
    // tab callbacks. For example, a stored 7 becomes 4 and 4 is saved back, while a stored 2 is
    // used as is.
    val selectedModule = remember {
        val stored = preferences.getInt("selectedModule", AgendaModule)
        // Out-of-range stored values fall back to the agenda and are written back.
        val valid = stored.takeIf { it in 0..4 } ?: AgendaModule
        // Writes only when the value was corrected, so a valid stored choice causes no write.
        if (valid != stored) preferences.edit().putInt("selectedModule", valid).apply()
        mutableIntStateOf(valid)
    }
    // Display order differs from module numbers: the agenda (4) is shown first, then modules 0 to
    // 3.
    val tabs = listOf(
        RootTab(AgendaModule, "agenda.title", Icons.Filled.CalendarMonth),
        RootTab(0, "tab.schedule", Icons.Filled.Event),
        RootTab(1, "ledger.title", Icons.AutoMirrored.Filled.MenuBook),
        RootTab(2, "diary.title", Icons.AutoMirrored.Filled.StickyNote2),
        RootTab(3, "settings.title", Icons.Filled.Settings),
    )
    Scaffold(
        containerColor = palette.background,
        bottomBar = {
            NavigationBar(
                containerColor = palette.surface,
            ) {
                tabs.forEach { tab ->
                    val selected = selectedModule.intValue == tab.module
                    // The callback updates the state first, so the screen switches at once, then
                    // saves the choice with apply(), which writes in the background.
                    val onSelect = remember(tab, preferences) {
                        {
                            selectedModule.intValue = tab.module
                            preferences.edit().putInt("selectedModule", tab.module).apply()
                            Unit
                        }
                    }
                    NavigationBarItem(
                        selected = selected,
                        onClick = onSelect,
                        icon = { Icon(tab.icon, contentDescription = L10n.text(tab.labelKey)) },
                        label = { Text(text = L10n.text(tab.labelKey), fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = palette.accentText,
                            selectedTextColor = palette.accentText,
                            indicatorColor = palette.surfaceMuted,
                            unselectedIconColor = palette.muted,
                            unselectedTextColor = palette.muted,
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The stored value is limited to 0..4 when read, and the tabs only set 0 to 4, so the
            // else branch is reached only for 3, the settings module.
            when (selectedModule.intValue) {
                0 -> ScheduleScreen(scheduleStore)
                1 -> LedgerScreen(ledgerStore, scheduleStore)
                2 -> DiaryScreen(diaryStore, ledgerStore)
                AgendaModule -> AgendaScreen(agendaStore)
                else -> SettingsScreen(scheduleStore, ledgerStore, diaryStore, agendaStore)
            }
        }
    }
    // The alert stays while the store's error message is non-null; dismissing sets it to null,
    // which removes the alert on the next composition.
    scheduleStore.storageError?.let { message ->
        val onDismiss = remember(scheduleStore) { { scheduleStore.storageError = null } }
        KitMessageAlert(
            title = L10n.text("settings.storageError"),
            message = message,
            onDismiss = onDismiss,
        )
    }
    // This check is independent of the one above, so if both stores report errors, two alerts are
    // composed at the same time.
    agendaStore.storageError?.let { message ->
        val onDismiss = remember(agendaStore) { { agendaStore.storageError = null } }
        KitMessageAlert(
            title = L10n.text("settings.storageError"),
            message = message,
            onDismiss = onDismiss,
        )
    }
}
