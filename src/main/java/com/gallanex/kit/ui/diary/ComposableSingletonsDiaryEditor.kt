/*
 * Holds the diary editor's export button content as a composable lambda on RowScope, created once
 * when the object initializes and passed to whichever button hosts it.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.gallanex.kit.i18n.L10n

/**
 * The icon has a null content description, so accessibility services read only the localized label
 * that follows.
 */
internal object ComposableSingletonsDiaryEditor {
  // Content of the export button: share icon followed by the label.
  internal val exportButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.IosShare,
      contentDescription = null,
      modifier = Modifier.size(17.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(
      text = L10n.text("diary.export"),
      fontWeight = FontWeight.SemiBold,
    )
  }
}
