package com.gallanex.kit.ui.diary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.gallanex.kit.core.DiaryEntry

class DiaryScreenItemContent(
  private val items: List<DiaryEntry>,
  private val editing: MutableState<DiaryEditorSelection?>,
) {
  // Renders one diary entry card; tapping it opens the entry in the editor.
  @Composable
  fun LazyItemScope.Content(index: Int) {
    val entry = items[index]
    // Keyed on entry, so the callback is rebuilt only when the entry at this index changes.
    val onEdit = remember(entry) { DiaryEntryEditAction(entry, editing) }
    DiaryEntryCard(entry, onEdit)
  }
}
