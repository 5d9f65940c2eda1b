package com.gallanex.kit.ui.agenda

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.core.AgendaKind
import com.gallanex.kit.ui.theme.kitPalette

/**
 * Compact label for an agenda kind, with icon and name both tinted with the palette's accent text
 * color.
 */
@Composable
private fun AgendaKindLabel(kind: AgendaKind) {
    val palette = kitPalette()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // No content description here, since the text beside the icon already names the kind and
        // screen readers would otherwise read it twice.
        Icon(kind.symbol(), null, modifier = Modifier.size(14.dp), tint = palette.accentText)
        Spacer(Modifier.width(6.dp))
        Text(
            kind.displayName(),
            color = palette.accentText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
