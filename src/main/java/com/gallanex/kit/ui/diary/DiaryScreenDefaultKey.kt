/*
 * A key function that ignores its argument and always returns null.
 */
package com.gallanex.kit.ui.diary

internal object DiaryScreenDefaultKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
