package com.gallanex.kit.core

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

object KitJson {
    /** Strict JSON: any text that does not parse gives null, and callers report it with their own key. */
    fun parse(text: String): JsonElement? = try {
        Json.parseToJsonElement(text)
    } catch (_: Exception) {
        null
    }

    /**
     * Strict UTF-8: REPORT makes invalid byte sequences give null instead of being replaced with
     * U+FFFD, so corrupt files are rejected rather than silently altered.
     */
    fun utf8(data: ByteArray): String? = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(data))
            .toString()
    } catch (_: Exception) {
        null
    }
}
