package com.gallanex.kit.ui.agenda

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

internal typealias AgendaRule = AndroidComposeTestRule<*, MainActivity>

internal fun text(key: String): String = L10n.text(key)

/** The app opens on the Agenda tab; this waits until it shows what the store holds. */
internal fun AgendaRule.openAgenda() = waitForIdle()

internal fun saved(): List<AgendaEntry> = kitApp().agendaStore.document.entries

internal fun seed(vararg entries: AgendaEntry) = entries.forEach { check(kitApp().agendaStore.upsert(it)) }

/** The instant of [time] on [day] in the device's zone, the zone new plans start in. */
internal fun at(day: LocalDate, time: String): Instant =
    day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant()

internal fun AgendaRule.tap(label: String) = onNodeWithText(label).performClick()

/** Taps [label] in a scrolling sheet, such as the editor's save button below the fields. */
internal fun AgendaRule.scrollTap(label: String) = onNodeWithText(label).performScrollTo().performClick()

internal fun AgendaRule.type(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

/** Starts a new plan of [kind] (a kind's display name) titled [title] in the editor. */
internal fun AgendaRule.startPlan(kind: String, title: String) {
    onNodeWithContentDescription(text("agenda.add")).performClick()
    tap(kind)
    if (title.isNotEmpty()) onNode(hasSetTextAction() and hasText(text("agenda.name"))).performTextInput(title)
}

/** Opens a picker from [row], types [query] into its search, waits for the answer and picks [result]. */
internal fun AgendaRule.pick(row: SemanticsNodeInteraction, query: String, result: String) {
    row.performScrollTo().performClick()
    onAllNodes(hasSetTextAction()).onLast().performTextInput(query)
    val match = hasText(result, substring = true) and hasClickAction() and !hasSetTextAction()
    waitUntil(5_000) { onAllNodes(match).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(match).onLast().performClick()
}

internal fun AgendaRule.last(label: String): SemanticsNodeInteraction = onAllNodesWithText(label).onLast()
