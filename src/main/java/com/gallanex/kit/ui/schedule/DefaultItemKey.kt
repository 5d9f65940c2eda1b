/*
 * Key function that ignores its input and always returns null.
 */
package com.gallanex.kit.ui.schedule

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
