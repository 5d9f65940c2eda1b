package com.gallanex.kit.ui.ledger

import com.gallanex.kit.core.LedgerEvent
import com.gallanex.kit.core.LedgerGroup
import com.gallanex.kit.core.LedgerMembership
import com.gallanex.kit.core.LedgerProduct

/**
 * Sealed, so a when over a sheet must cover all four kinds; visible only in this file.
 */
private sealed interface CatalogSheet {
    data class Product(val product: LedgerProduct?) : CatalogSheet
    data class Group(val group: LedgerGroup?) : CatalogSheet
    data class Member(val membership: LedgerMembership?) : CatalogSheet
    data class Event(val event: LedgerEvent?) : CatalogSheet
}
