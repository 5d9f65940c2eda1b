package com.gallanex.kit.ui.diary

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.DiaryCore
import com.gallanex.kit.core.DiaryEntry
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.KitPalette
import com.gallanex.kit.ui.theme.kitPalette

/**
 * Publishing options for one diary entry: copy, export or share it as Markdown or plain text, with
 * a preview of the plain text below.
 */
@Composable
private fun ColumnScope.DiaryPublishSheetContent(
    palette: KitPalette,
    context: Context,
    entry: DiaryEntry,
    exportLauncher: ManagedActivityResultLauncher<String, *>,
    exportDocument: MutableState<Pair<String, String>?>,
    copiedFeedback: MutableState<String?>,
    warning: MutableState<String?>
) {
    // The column scrolls because the preview holds the full entry text and can exceed the sheet
    // height.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(L10n.text("diary.exportHint"), color = palette.muted, fontSize = 14.sp)
        // copiedFeedback holds the key of the last copy action, so only the row whose key matches
        // shows the copied label, and both copy rows share one state.
        PublishAction(
            if (copiedFeedback.value == "diary.copyMarkdown") L10n.text("import.copied") else L10n.text("diary.copyMarkdown"),
            Icons.Filled.ContentCopy
        ) { copyToClipboard(context, copiedFeedback, "diary.copyMarkdown", DiaryCore.markdown(entry)) }
        PublishAction(
            if (copiedFeedback.value == "diary.copyText") L10n.text("import.copied") else L10n.text("diary.copyText"),
            Icons.Filled.ContentCopy
        ) { copyToClipboard(context, copiedFeedback, "diary.copyText", DiaryCore.plainText(entry)) }
        PublishAction(L10n.text("diary.exportMarkdown"), Icons.Filled.Description) {
            // The launch carries only the suggested file name, so the text and its extension must
            // already be in exportDocument when the export result comes back.
            exportDocument.value = DiaryCore.markdown(entry) to "md"
            exportLauncher.launch("GallanexKit-recap-${entry.event.date}.md")
        }
        PublishAction(L10n.text("diary.exportText"), Icons.Filled.Description) {
            exportDocument.value = DiaryCore.plainText(entry) to "txt"
            exportLauncher.launch("GallanexKit-recap-${entry.event.date}.txt")
        }
        PublishAction(L10n.text("diary.share"), Icons.Filled.IosShare) {
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, DiaryCore.plainText(entry))
            }
            // The chooser lets the user pick a target app on every share instead of reusing a
            // default.
            context.startActivity(Intent.createChooser(sendIntent, L10n.text("diary.share")))
        }
        Spacer(
            Modifier
                .height(1.dp)
                .fillMaxWidth()
                .background(palette.line)
        )
        Text(
            DiaryCore.plainText(entry),
            color = palette.ink,
            fontSize = 15.sp,
            modifier = Modifier
                .fillMaxWidth()
                .background(palette.surface, RoundedCornerShape(16.dp))
                .padding(16.dp)
        )
        // Shown only while warning holds a message.
        warning.value?.let { Text(it, color = palette.warningText, fontSize = 12.sp) }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun PublishAction(label: String, icon: ImageVector, onClick: () -> Unit) {
    val palette = kitPalette()
    Row(
        Modifier
            .fillMaxWidth()
            .background(palette.surface, RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        Icon(icon, contentDescription = null, tint = palette.accentText, modifier = Modifier.size(17.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = palette.ink, fontSize = 15.sp)
    }
}
