/*
 * Holds the steps the schedule tests share: opening the tab, importing pasted JSON, and reading
 * the saved timetable and the bundled template as text.
 */
package com.gallanex.kit.ui.schedule

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.data.kitFile
import com.gallanex.kit.i18n.L10n

internal typealias ScheduleRule = AndroidComposeTestRule<*, out ComponentActivity>

/** Taps the Schedule tab in the bottom bar. */
internal fun ScheduleRule.openSchedule() {
    // hasClickAction keeps the match to the bottom-bar tab rather than other text with the same
    // words.
    onNode(hasText(L10n.text("tab.schedule")) and hasClickAction()).performClick()
}

/** Opens the import sheet from the header, pastes [json], validates it and imports it. */
internal fun ScheduleRule.importJson(json: String) {
    // Validate has to come before Apply, and both buttons are scrolled to first; assumes the
    // Schedule tab is open and the sheet has one text field.
    onNodeWithContentDescription(L10n.text("schedule.import")).performClick()
    onNode(hasSetTextAction()).performTextReplacement(json)
    onNodeWithText(L10n.text("import.validate")).performScrollTo().performClick()
    onNodeWithText(L10n.text("import.apply")).performScrollTo().performClick()
}

/**
 * Raw file text; callers only test whether an id occurs in it.
 */
internal fun savedSchedule(): String = kitFile("schedule.json").readText()

internal fun templateJson(): String =
    kitApp().assets.open("timetable-template.json").bufferedReader().use { it.readText() }
