package com.gallanex.kit.ui.ledger

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.gallanex.kit.core.LedgerDemo
import com.gallanex.kit.core.LedgerDocument
import com.gallanex.kit.data.LedgerStore
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import java.time.LocalDate
import java.time.ZoneId

internal typealias LedgerRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Lays the demo ledger on this machine's today (the demo counts days in Shanghai) and taps the
 * Ledger tab. Returns that today.
 */
internal fun LedgerRule.openLedger(): LocalDate {
    val today = LocalDate.now()
    kitApp().ledgerStore.importDocument(LedgerDemo.document(today.atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant()))
    onNodeWithText(L10n.text("ledger.title")).performClick()
    return today
}

/** The ledger as a fresh start would read it from filesDir/GallanexKit/ledger.json. */
internal fun savedLedger(): LedgerDocument = LedgerStore(kitApp()).document

internal fun money(code: String, minor: Long): String = LedgerPresentation.money(mapOf(code to minor))

/** A node inside the sheets rather than the tab beneath them. */
internal fun LedgerRule.inSheet(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** Taps the control showing [text] in the topmost sheet or alert. */
internal fun LedgerRule.tap(text: String) {
    val node = onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).onLast()
    // Buttons outside a scrolling column (the sheet's Close, an alert's) need no scrolling.
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Picks [text] from an open menu. */
internal fun LedgerRule.pick(text: String) = onNode(hasText(text) and hasAnyAncestor(isPopup())).performClick()

/** Types into the sheet's text field labelled (or showing) [label]. */
internal fun LedgerRule.type(label: String, text: String) {
    onAllNodes(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())).onLast().performScrollTo().performTextReplacement(text)
}
