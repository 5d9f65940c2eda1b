/*
 * Wraps the diary entry chosen for editing; the entry may be null.
 */
package com.gallanex.kit.ui.diary

import com.gallanex.kit.core.DiaryEntry

data class DiaryEditorSelection(val entry: DiaryEntry?)
