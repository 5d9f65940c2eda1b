package com.gallanex.kit.ui.diary

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.data.DiaryStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.kitPalette

/*
 * Diary management sheet: a two-tab switcher (records / backup) and the
 * content shown under the selected tab.
 */
@Composable
fun DiaryManagementSheet(
    store: DiaryStore,
    onClose: () -> Unit,
) {
    val palette = kitPalette()
    // A plain remember keeps the choice only while the sheet stays composed, so reopening the
    // sheet starts on records again.
    var selectedTab by remember { mutableStateOf(0) }
    KitSheet(title = L10n.text("diary.management"), onClose = onClose) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 10.dp)
                    .background(palette.surfaceMuted, RoundedCornerShape(11.dp))
                    .padding(3.dp),
            ) {
                // List position is the tab index stored in selectedTab, so reordering these titles
                // swaps which content each tab opens.
                listOf(L10n.text("management.records"), L10n.text("management.backup")).forEachIndexed { index, title ->
                    val selected = selectedTab == index
                    // The tab radius of 9dp is the track's 11dp minus the 3dp inset, which keeps
                    // the selected pill's corners parallel to the track.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(36.dp)
                            .background(
                                if (selected) palette.surface else Color.Transparent,
                                RoundedCornerShape(9.dp),
                            )
                            .clickable { selectedTab = index },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            title,
                            color = if (selected) palette.accentText else palette.muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // Tab index 0 shows records. Every other index falls to backup, so a third tab title
            // added to the list would also show backup until a branch is added here.
            when (selectedTab) {
                0 -> DiaryEntryManagement(store)
                else -> DiaryBackupContent(store)
            }
        }
    }
}
