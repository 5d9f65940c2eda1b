/*
 * Shared Compose controls for forms and headers: a dropdown row, a text field, a selectable chip,
 * a round icon button and a divider. Each reads its colours from kitPalette() when composed, so
 * all of them follow the active palette. Only the dropdown holds state, its open flag. Values and
 * selections stay with the caller, which passes the current value in and receives changes through
 * callbacks.
 */
package com.gallanex.kit.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gallanex.kit.ui.theme.kitPalette

/**
 * A labelled row that opens a menu of [options] (key to label). [value] is the selected key; a key
 * that matches no option shows [placeholder].
 */
@Composable
fun KitDropdownRow(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    placeholder: String = "",
) {
    val palette = kitPalette()
    // The open flag survives recomposition but starts closed again if the row leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The Box is the menu's anchor, so the DropdownMenu opens at the row's position.
    Box {
        // The whole padded row is the tap target that opens the menu.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = true }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, color = palette.ink, fontSize = 14.sp)
            Spacer(Modifier.width(12.dp))
            // Shows the label of the first option whose key equals value. With options
            // [("a","A"),("b","B")], the value "b" shows "B", while a value with no matching key
            // shows the placeholder. If keys repeat, the first label wins.
            Text(
                options.firstOrNull { it.first == value }?.second ?: placeholder,
                modifier = Modifier.weight(1f),
                color = palette.accentText,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End,
            )
            // The icon has no content description, so accessibility relies on the label and value
            // text.
            Icon(Icons.Filled.UnfoldMore, null, Modifier.size(16.dp), tint = palette.muted)
        }
        // Dismissing by tapping outside only closes the menu; onSelect is not called.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Each item closes the menu before reporting its key. Choosing the key that is already
            // selected still calls onSelect.
            options.forEach { (key, title) ->
                DropdownMenuItem(
                    text = { Text(title, color = palette.ink) },
                    onClick = {
                        expanded = false
                        onSelect(key)
                    },
                )
            }
        }
    }
}

/** A labelled text field; [singleLine] false lets it grow up to [maxLines]. */
@Composable
fun KitField(
    label: String,
    value: String,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    onValueChange: (String) -> Unit,
) {
    val palette = kitPalette()
    // The indicator lines are transparent, so the filled container and the focus-dependent label
    // colour are what mark the field.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontSize = 12.sp) },
        textStyle = TextStyle(color = palette.ink, fontSize = 15.sp),
        singleLine = singleLine,
        maxLines = maxLines,
        shape = RoundedCornerShape(12.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = palette.surfaceSubtle,
            unfocusedContainerColor = palette.surfaceSubtle,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            focusedLabelColor = palette.accentText,
            unfocusedLabelColor = palette.muted,
            cursorColor = palette.accent,
        ),
    )
}

/** A pill that shows whether its option is the [selected] one. */
@Composable
fun ChoiceChip(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val palette = kitPalette()
    // selectable sits outside the padding, so the whole pill is the tap target and reports its
    // selected state to accessibility. RoundedCornerShape(50) rounds the ends fully.
    Text(
        title,
        modifier = Modifier
            .background(if (selected) palette.accentFill else palette.surfaceMuted, RoundedCornerShape(50))
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (selected) palette.onAccent else palette.ink,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/** A round 42 dp icon button, the size of the header's other round buttons. */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
) {
    val palette = kitPalette()
    // The tap area is the full 42 dp circle box, and the 20 dp icon is centred in it. The content
    // description is passed to the icon.
    Box(
        modifier = Modifier
            .size(42.dp)
            .background(palette.surface, CircleShape)
            .border(1.dp, palette.line, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = palette.ink)
    }
}

/** A hairline in the palette's line colour. */
@Composable
fun KitDivider() {
    // The divider is 1 dp thick in the palette's line colour.
    HorizontalDivider(thickness = 1.dp, color = kitPalette().line)
}
