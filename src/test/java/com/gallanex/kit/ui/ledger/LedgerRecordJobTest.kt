/*
 * Exercises the ledger record editor in two tests. The first adds a record with a favourite
 * member, then edits the record from the day's list and deletes it; the second checks that a bad
 * yen price and an empty member list both block saving. Store changes are made directly before the
 * editor opens, so the editor starts from them. Only records whose ids lack the "demo-" prefix
 * count as the test's own, so the demo data can stay in place.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.data.kitApp
import com.gallanex.kit.i18n.L10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A purchase is recorded, edited and deleted through the record editor. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LedgerRecordJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // The editor's fields in order: quantity, unit price, event, city, venue, address, note.
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index].performScrollTo()
    /**
     * Vertical position in root coordinates, used to compare the order of list rows.
     */
    private fun y(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().positionInRoot.y
    /**
     * Records the test added: every record whose id does not start with demo-.
     */
    private fun added() = savedLedger().records.filterNot { it.id.startsWith("demo-") }

    @Test
    fun addEditAndDeleteARecord() {
        rule.openLedger()
        val store = kitApp().ledgerStore
        // Sora is marked as a favourite before the editor opens, so the editor starts with Sora
        // chosen.
        store.upsertMember(store.document.members.first { it.id == "sora" }.copy(isFavorite = true))
        rule.onNodeWithContentDescription(L10n.text("ledger.add")).performClick()
        // A favourite is chosen at first, and favourites head the member list.
        rule.tap("Sora · PRISM DAYS")
        rule.inSheet(L10n.text("ledger.members.favorites")).assertExists()
        // onAllNodes with index 0 takes the first Sora node in the dialog, because Sora can match
        // more than one node there.
        val sora = rule.onAllNodes(hasText("Sora") and hasAnyAncestor(isDialog()))[0]
        assertTrue(y(sora) < y(rule.inSheet("Rina")))
        rule.inSheet("Rina").performClick()
        // Another type brings the price last paid for it.
        rule.tap(L10n.text("ledger.product.polaroid"))
        rule.pick(L10n.text("ledger.product.wide"))
        // Field 1 is the unit price, prefilled with 3500 after the switch to wide.
        field(1).assert(hasText("3500"))
        field(0).performTextReplacement("2")
        rule.tap(L10n.text("ledger.noEvent"))
        rule.pick("Gallanex Mini Fes · Luna Hall")
        rule.tap(L10n.text("ledger.save"))
        // The saved record is Rina, wide, quantity 2 at 3,500 in yen, at event demo-fes, taken
        // from the picked event.
        assertEquals(
            listOf("rina", "wide-cheki", 2, 3_500L, "JPY", "demo-fes"),
            added().single().run { listOf(memberID, productID, quantity, unitPriceMinor, currency, eventID) },
        )

        // Edited from the day's list: three of them, at an event taken from the timetable.
        rule.onNodeWithText("Rina").performScrollTo().performClick()
        // The day's list labels a record by product name and quantity, as in the wide label
        // followed by " × 2".
        rule.inSheet("${L10n.text("ledger.product.wide")} × 2").performClick()
        rule.tap(L10n.text("ledger.edit"))
        field(0).performTextReplacement("3")
        rule.tap(L10n.text("ledger.fromTimetable"))
        rule.pick("SHIBUYA NIGHT SESSION · RIVER LOFT")
        rule.tap(L10n.text("ledger.save"))
        // Picking from the timetable fills the event and venue snapshot fields with the names
        // shown in the picker.
        assertEquals(listOf(3, "SHIBUYA NIGHT SESSION", "RIVER LOFT"), added().single().run { listOf(quantity, eventNameSnapshot, venueSnapshot) })

        rule.onNodeWithText("Rina").performScrollTo().performClick()
        rule.inSheet("${L10n.text("ledger.product.wide")} × 3").performClick()
        rule.tap(L10n.text("ledger.edit"))
        // Delete is tapped twice: once to ask and once to confirm.
        rule.tap(L10n.text("ledger.record.delete"))
        rule.tap(L10n.text("ledger.record.delete"))
        assertTrue(added().isEmpty())
    }

    @Test
    fun aMissingMemberOrABadPriceSavesNothing() {
        rule.openLedger()
        rule.onNodeWithContentDescription(L10n.text("ledger.add")).performClick()
        // Yen has no minor unit, so 12.5 is not a price.
        field(1).performTextReplacement("12.5")
        rule.tap(L10n.text("ledger.save"))
        rule.inSheet(L10n.text("ledger.invalidPrice")).assertExists()
        rule.tap(L10n.text("common.close"))

        // With every member removed from the catalog, no member can be chosen.
        val store = kitApp().ledgerStore
        // deleteMembers takes a set of ids, and passing every id leaves the catalog with no
        // members.
        store.deleteMembers(store.document.members.map { it.id }.toSet())
        rule.onNodeWithContentDescription(L10n.text("ledger.add")).performClick()
        rule.tap(L10n.text("ledger.save"))
        rule.inSheet(L10n.text("ledger.requiredSelection")).assertExists()
        // The demo's five records are all still there, so neither failed save added one.
        assertEquals(5, savedLedger().records.size)
    }
}
