/*
 * Turns a numeric index into the key computed for the item there.
 */
package com.gallanex.kit.ui.agenda

class CityItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = invoke((p1 as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
