/*
 * Three travel modes, each with matching raw and travelMode strings.
 */
package com.gallanex.kit.ui.agenda

enum class AgendaTravelMode(
    val raw: String,
    val travelMode: String,
) {
    driving("driving", "driving"),
    walking("walking", "walking"),
    transit("transit", "transit")
}
