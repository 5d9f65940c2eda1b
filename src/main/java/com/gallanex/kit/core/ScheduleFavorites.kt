package com.gallanex.kit.core

object ScheduleFavorites {
    /**
     * The byte-length prefix keeps IDs apart. ("ab","c") gives "2:abc", while ("a","bc") gives
     * "1:abc".
     */
    fun id(eventID: String, sessionID: String): String = "${eventID.toByteArray().size}:$eventID$sessionID"
}
