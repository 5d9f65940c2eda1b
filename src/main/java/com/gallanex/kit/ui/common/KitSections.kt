/*
 * Layout pieces for management sheets and empty lists: a demo-load card, an empty-state block and
 * the app wordmark. They hold no state and take their colours from kitPalette() when composed. The
 * demo card shows an error line only while the caller passes a non-null error, so clearing it is
 * the caller's job.
 */
package com.gallanex.kit.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.R
import com.gallanex.kit.ui.theme.kitPalette

/**
 * The "load demo" card of a management sheet: a titled hint and one button running [action].
 * [error] shows under the button while the last load failed.
 */
@Composable
fun KitDemoSection(
    title: String,
    button: String,
    hint: String,
    icon: ImageVector,
    action: () -> Unit,
    error: String? = null,
) {
    val palette = kitPalette()
    // The padding of 20 dp sides and 14 dp top and bottom frames the card content within the
    // sheet.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, with a null description; screen readers read the title next
            // to it.
            Icon(icon, null, Modifier.size(16.dp), tint = palette.accentText)
            Spacer(Modifier.width(6.dp))
            Text(title, color = palette.ink, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        Text(hint, color = palette.muted, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        // The button is full width at 46 dp high and calls action directly on each tap.
        Button(
            onClick = action,
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = palette.surfaceMuted,
                contentColor = palette.ink,
            ),
        ) {
            Text(button, fontWeight = FontWeight.SemiBold)
        }
        // Only null hides the error line. An empty string still adds the spacer and a blank text.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = palette.warningText, fontSize = 12.sp)
        }
    }
}

/** The centred icon, title and hint shown where a list has nothing yet. */
@Composable
fun KitEmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
) {
    val palette = kitPalette()
    // spacedBy puts 8 dp between the icon, title and subtitle, with 28 dp of padding above and
    // below.
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, null, Modifier.size(36.dp), tint = palette.muted)
        Text(title, color = palette.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(subtitle, color = palette.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/** The app's name set in Unbounded, the brand's typeface; only this wordmark uses it. */
@Composable
fun BrandWordmark() {
    // The name comes from the string resources, so it follows the resource configuration rather
    // than L10n.
    Text(
        stringResource(R.string.app_name),
        color = kitPalette().ink,
        fontSize = 20.sp,
        fontFamily = FontFamily(Font(R.font.unbounded)),
    )
}
