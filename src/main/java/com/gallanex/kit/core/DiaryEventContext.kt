/*
 * Event details for an entry; date defaults to today via LedgerDates.string, other fields empty or
 * null.
 */
package com.gallanex.kit.core

import java.time.LocalDate

data class DiaryEventContext(
    val ledgerEventID: String? = null,
    val name: String = "",
    val date: String = LedgerDates.string(LocalDate.now()),
    val city: String = "",
    val venue: String = "",
    val address: String = "",
)
