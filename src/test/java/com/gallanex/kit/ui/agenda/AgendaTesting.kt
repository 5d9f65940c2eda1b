package com.gallanex.kit.ui.agenda

import androidx.activity.ComponentActivity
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.gallanex.kit.core.AgendaEntry
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import com.gallanex.kit.ui.theme.GallanexKitTheme
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

internal typealias AgendaRule = AndroidComposeTestRule<*, out ComponentActivity>

internal fun text(key: String): String = L10n.text(key)

/** Shows the Agenda tab with the store the app built at launch. */
internal fun AgendaRule.openAgenda() {
    L10n.attach(activity)
    setContent { GallanexKitTheme { AgendaScreen(kitApp().agendaStore) } }
    waitForIdle()
}

internal fun saved(): List<AgendaEntry> = kitApp().agendaStore.document.entries

internal fun seed(vararg entries: AgendaEntry) = entries.forEach { check(kitApp().agendaStore.upsert(it)) }

/** The instant of [time] on [day] in the device's zone, the zone new plans start in. */
internal fun at(day: LocalDate, time: String): Instant =
    day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant()

internal fun AgendaRule.tap(label: String) = onNodeWithText(label).performClick()

internal fun AgendaRule.type(label: String, value: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

/** Starts a new plan of [kind] (a kind's display name) titled [title] in the editor. */
internal fun AgendaRule.startPlan(kind: String, title: String) {
    onNodeWithContentDescription(text("agenda.add")).performClick()
    tap(kind)
    onNode(hasSetTextAction() and hasText(text("agenda.name"))).performTextInput(title)
}

/** Types [query] into the open picker's search field, waits for the stand-in's answer and picks [result]. */
internal fun AgendaRule.pick(row: String, query: String, result: String) {
    tap(row)
    onAllNodes(hasSetTextAction()).onLast().performTextInput(query)
    val match = hasText(result, substring = true) and hasClickAction() and !hasSetTextAction()
    waitUntil(5_000) { onAllNodes(match).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(match).onLast().performClick()
}

internal fun AgendaRule.last(label: String): SemanticsNodeInteraction = onAllNodesWithText(label).onLast()
