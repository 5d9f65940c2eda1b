/*
 * Index-based key lookup: resolves the index to its entry, then applies the entry key function.
 */
package com.gallanex.kit.ui.diary

import com.gallanex.kit.core.DiaryEntry

class DiaryScreenItemKey(
  private val key: (DiaryEntry) -> Any,
  private val items: List<DiaryEntry>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
