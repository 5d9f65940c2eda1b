/*
 * Collects prebuilt row contents for four diary management sheet buttons: import validation,
 * backup export, backup apply and delete-selected. Each is a composable lambda with a RowScope
 * receiver, created once as an object property and laid out inside the hosting button's row.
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
import androidx.compose.ui.unit.sp

import com.gallanex.kit.i18n.L10n

internal object ComposableSingletonsDiaryManagementSheet {
  internal val validateImportButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = L10n.text("import.validate"), fontWeight = FontWeight.SemiBold)
  }

  /**
   * The share icon has a null description, leaving the localized label as the only announced text.
   */
  internal val exportBackupButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = Icons.Filled.IosShare,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(text = L10n.text("diary.backup.export"))
  }

  internal val applyBackupButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = L10n.text("diary.backup.apply"), fontWeight = FontWeight.SemiBold)
  }

  /**
   * Only label here with an explicit 13 sp size; the others keep the inherited text style.
   */
  internal val deleteSelectedButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      text = L10n.text("management.deleteSelected"),
      fontSize = 13.sp,
    )
  }
}
