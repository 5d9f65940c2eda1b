/*
 * Renders the settings page as a scrolling column of grouped sections and opens modal sheets on
 * demand. Two pieces of remembered state drive the sheets: a nullable string key picks which
 * data-management sheet is shown, and a boolean shows the language picker. Each sheet's close
 * callback resets its own state. SettingsSection and SettingsRow give each group and tappable
 * entry the same card and row styling. LanguageSheet lists the AppLanguage entries and reports the
 * tapped one back, which is saved through L10n before restartForLanguage is called on the hosting
 * activity.
 */
package com.gallanex.kit.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.MainActivity
import com.gallanex.kit.data.AgendaStore
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.ScheduleStore
import com.gallanex.kit.i18n.AppLanguage
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.agenda.AgendaManagementSheet
import com.gallanex.kit.ui.common.BrandWordmark
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.diary.DiaryManagementSheet
import com.gallanex.kit.ui.ledger.LedgerManagementSheet
import com.gallanex.kit.ui.schedule.ImportSheet
import com.gallanex.kit.ui.theme.kitPalette

@Composable
fun SettingsScreen(
    scheduleStore: ScheduleStore,
    ledgerStore: LedgerStore,
    diaryStore: DiaryStore,
    agendaStore: AgendaStore,
) {
    val palette = kitPalette()
    val context = LocalContext.current
    // Null means no management sheet. The keys set by the data rows must match the strings in the
    // when block at the end, or a tap shows nothing. A single variable means at most one
    // management sheet is up at a time.
    var managementSheet by remember { mutableStateOf<String?>(null) }
    var languageSheet by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The title gets its own top padding because spacedBy only adds space between children,
        // not before the first one.
        Text(
            L10n.text("settings.title"),
            color = palette.ink,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 16.dp),
        )

        SettingsSection(L10n.text("settings.language")) {
            SettingsRow(
                Icons.Filled.Check,
                L10n.text("settings.language"),
                detail = L10n.resolvedLanguage(context).nativeName,
            ) {
                languageSheet = true
            }
        }

        // The footer text is drawn below the card, not inside it.
        SettingsSection(
            L10n.text("settings.data"),
            footer = L10n.text("settings.localData"),
        ) {
            SettingsRow(Icons.Filled.CalendarMonth, L10n.text("agenda.management")) {
                managementSheet = "agenda"
            }
            SettingsRow(Icons.Filled.Download, L10n.text("settings.scheduleImport")) {
                managementSheet = "schedule"
            }
            SettingsRow(Icons.AutoMirrored.Filled.MenuBook, L10n.text("settings.ledgerBackup")) {
                managementSheet = "ledger"
            }
            SettingsRow(Icons.Filled.Inventory, L10n.text("settings.diaryBackup")) {
                managementSheet = "diary"
            }
        }

        SettingsSection(L10n.text("settings.about")) {
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                BrandWordmark()
                Spacer(Modifier.height(10.dp))
                Row {
                    Text(L10n.text("settings.version"), color = palette.muted, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    // A literal that is not passed through L10n, so it reads the same in every
                    // language.
                    Text("0.5.3 · 16", color = palette.ink, fontSize = 14.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Also a literal, shown untranslated in every language.
                Text(
                    "Unbounded — SIL Open Font License 1.1",
                    color = palette.muted,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    L10n.text("settings.diaryAbout"),
                    color = palette.muted,
                    fontSize = 12.sp,
                )
            }
        }
        // The gap after the last section is 18 dp from spacedBy plus this 30 dp, 48 dp in all.
        Spacer(Modifier.height(30.dp))
    }

    if (languageSheet) {
        // Order inside onSelect: the choice is stored, the sheet state is cleared, then a restart
        // is requested. The safe cast means that, when the context is not a MainActivity, the
        // language is still saved but no restart happens.
        LanguageSheet(
            selected = L10n.selected(context),
            onSelect = { language ->
                L10n.setLanguage(context, language)
                languageSheet = false
                (context as? MainActivity)?.restartForLanguage()
            },
            onClose = { languageSheet = false },
        )
    }
    // There is no else branch, so null or an unknown key composes nothing. Each sheet's close
    // lambda sets the key back to null, which removes the sheet on the next recomposition.
    when (managementSheet) {
        "schedule" -> ImportSheet(scheduleStore) { managementSheet = null }
        "ledger" -> LedgerManagementSheet(ledgerStore) { managementSheet = null }
        "diary" -> DiaryManagementSheet(diaryStore) { managementSheet = null }
        "agenda" -> AgendaManagementSheet(agendaStore) { managementSheet = null }
    }
}

/**
 * The layout is a muted title, then a rounded surface card with 6 dp inner padding holding the
 * content, then the footer only when one is given, with 8 dp between the three parts.
 */
@Composable
private fun SettingsSection(title: String, footer: String? = null, content: @Composable () -> Unit) {
    val palette = kitPalette()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = palette.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.surface, RoundedCornerShape(16.dp))
                .padding(6.dp),
            content = { content() },
        )
        footer?.let { Text(it, color = palette.muted, fontSize = 11.sp) }
    }
}

@Composable
private fun SettingsRow(
    icon: ImageVector,
    label: String,
    detail: String? = null,
    onClick: () -> Unit,
) {
    val palette = kitPalette()
    // clickable comes before padding, so the touch target and ripple cover the padded area as well
    // as the content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the label text alone describes the row to
        // accessibility services.
        Icon(icon, contentDescription = null, tint = palette.accentText, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, color = palette.ink, fontSize = 15.sp)
        // The weighted spacer pushes the detail to the right edge. With no detail, it just fills
        // the empty space.
        Spacer(Modifier.weight(1f))
        detail?.let { Text(it, color = palette.muted, fontSize = 14.sp) }
    }
}

/**
 * The sheet does not close itself after a pick. It only calls onSelect, and the caller decides to
 * clear its own flag.
 */
@Composable
private fun LanguageSheet(
    selected: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    KitSheet(L10n.text("settings.language"), onClose = onClose) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            // Rows follow the declaration order of AppLanguage.entries, and each row sends its own
            // entry to onSelect.
            AppLanguage.entries.forEach { language ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(language) }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(language.nativeName, color = palette.ink, fontSize = 15.sp)
                    Spacer(Modifier.weight(1f))
                    // Equality with the passed-in selection decides the single check mark. If
                    // selected matched no entry, no row would show one.
                    if (language == selected) {
                        Icon(
                            Icons.Filled.Check,
                            contentDescription = null,
                            tint = palette.accentText,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            // Bottom spacing so the last language row is not flush with the sheet's edge when
            // scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
