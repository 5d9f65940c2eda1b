/*
 * Keeps the diary screen's add button content, a localized text label built once as a RowScope
 * composable lambda.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.gallanex.kit.i18n.L10n

internal object ComposableSingletonsDiaryScreen {
  internal val addButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = L10n.text("diary.add"))
  }
}
