package com.gallanex.kit.ui.ledger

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
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.common.KitSheet
import com.gallanex.kit.ui.theme.kitPalette

// Sheet with a tab row (records, import, backup) and the content of the selected tab.
@Composable
fun LedgerManagementSheet(store: LedgerStore, onClose: () -> Unit) {
    val palette = kitPalette()
    // Plain remember, so the sheet reopens on records and the selection is lost on configuration
    // change.
    var tab by remember { mutableStateOf(0) }
    KitSheet(L10n.text("ledger.management"), onClose) {
        Column(Modifier.fillMaxSize()) {
            // Padding before background keeps the outer margin outside the muted track. The final
            // 3dp pads inside it, leaving a rim around the selected tab.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 10.dp)
                    .background(palette.surfaceMuted, RoundedCornerShape(11.dp))
                    .padding(3.dp)
            ) {
                // The order of these labels sets each tab's index, so it must match the branches
                // below. Reordering one without the other shows the wrong content under a label.
                listOf(L10n.text("management.records"), L10n.text("ledger.import"), L10n.text("management.backup")).forEachIndexed { index, item ->
                    Box(
                        Modifier.weight(1f).height(36.dp)
                            .background(if (tab == index) palette.surface else Color.Transparent, RoundedCornerShape(9.dp))
                            .clickable { tab = index },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            item,
                            color = if (tab == index) palette.accentText else palette.muted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
            // Index 0 shows records, 1 shows import, and any other value shows backup. Only the
            // import tab receives onClose, so only it can dismiss the sheet.
            if (tab == 0) LedgerRecordManagement(store) else if (tab == 1) LedgerImportContent(store, onClose) else LedgerBackupContent(store)
        }
    }
}
