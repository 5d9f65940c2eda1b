/*
 * A key function that ignores its argument and always returns null.
 */
package com.gallanex.kit.ui.agenda

object CityItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
