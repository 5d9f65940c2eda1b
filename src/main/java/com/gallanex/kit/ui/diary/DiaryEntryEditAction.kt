/*
 * A reusable click callback that, when invoked, puts a selection holding its entry into the shared
 * editing state.
 */
package com.gallanex.kit.ui.diary

import androidx.compose.runtime.MutableState

import com.gallanex.kit.core.DiaryEntry

internal class DiaryEntryEditAction(
  private val entry: DiaryEntry,
  private val editing: MutableState<DiaryEditorSelection?>,
) : () -> Unit {
  override fun invoke() { editing.value = DiaryEditorSelection(entry) }
}
