/*
 * Turns a per-entry content-type function into an index-based one by reading items[index].
 */
package com.gallanex.kit.ui.diary

import com.gallanex.kit.core.DiaryEntry

internal class DiaryScreenItemContentType(
  private val contentType: (DiaryEntry) -> Any?,
  private val items: List<DiaryEntry>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
