package com.gallanex.kit.core

/** Result of deleting an event: the updated document and the favorites that still exist in it. */
data class ScheduleDeletionResult(val document: ScheduleDocument, val favorites: Set<String>)
