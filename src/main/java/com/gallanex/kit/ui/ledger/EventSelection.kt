/*
 * Enumerates three selection modes: ALL, UNLINKED and EVENT.
 */
package com.gallanex.kit.ui.ledger

internal enum class EventSelection {
    ALL, UNLINKED, EVENT
}
