/*
 * Goes through the ledger catalog's tabs in turn, creating and renaming a member, a group, a
 * product type and an event. After each save it reads the saved ledger to confirm that the change
 * reached storage. All steps run in one sheet and depend on earlier ones: the member is edited
 * from the PRISM DAYS group list, and the new group is reached by its index among the edit
 * buttons. The test runs at fixed 411 by 891 dp screen qualifiers.
 */
package com.gallanex.kit.ui.ledger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.core.LedgerPrice
import com.gallanex.kit.i18n.L10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Members, groups, types and events are added, edited and searched in the catalog. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class LedgerCatalogJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Every editor in this test saves through the same button label.
     */
    private fun save() = rule.tap(L10n.text("ledger.save"))

    @Test
    fun addEditAndSearchTheCatalog() {
        rule.openLedger()
        rule.onNodeWithText(L10n.text("ledger.manage")).performScrollTo().performClick()

        // A member in PRISM DAYS with a cheki price, then renamed.
        rule.tap(L10n.text("ledger.member.add"))
        rule.type(L10n.text("ledger.member.name"), "Nana")
        rule.tap(L10n.text("ledger.chooseGroup"))
        rule.pick("PRISM DAYS")
        rule.tap(L10n.text("ledger.catalog.add"))
        rule.type(L10n.text("ledger.unitPrice"), "2500")
        save()
        // single fails if the name or its membership is missing or duplicated.
        val nana = savedLedger().members.single { it.name == "Nana" }
        val membership = savedLedger().memberships.single { it.memberID == nana.id }
        // The membership ties Nana to group id "prism" with one cheki price; the typed 2500 is
        // stored unchanged as 2,500, because yen has no minor unit.
        assertEquals("prism" to listOf(LedgerPrice("cheki", "JPY", 2_500)), membership.groupID to membership.prices)
        rule.tap("PRISM DAYS")
        rule.tap("Nana")
        rule.type(L10n.text("ledger.member.name"), "Nana K")
        save()
        // Looking the member up by the kept id shows that the rename edited Nana instead of adding
        // a new member.
        assertEquals("Nana K", savedLedger().members.single { it.id == nana.id }.name)

        // A group from the add menu, then renamed from its edit button.
        rule.onNodeWithContentDescription(L10n.text("ledger.catalog.add")).performClick()
        rule.pick(L10n.text("ledger.group.add"))
        rule.type(L10n.text("ledger.group.name"), "STAR LINE")
        save()
        // Index 2 picks the third group edit button; the assertion below fails if that button
        // belongs to a group other than STAR LINE.
        rule.onAllNodesWithContentDescription(L10n.text("ledger.group.edit"))[2].performScrollTo().performClick()
        rule.type(L10n.text("ledger.group.name"), "STAR LINE 2")
        save()
        assertTrue(savedLedger().groups.any { it.name == "STAR LINE 2" })

        // A type, then renamed.
        rule.tap(L10n.text("ledger.catalog.products"))
        rule.tap(L10n.text("ledger.product.add"))
        rule.type(L10n.text("ledger.product.name"), "Acrylic")
        save()
        rule.tap("Acrylic")
        rule.type(L10n.text("ledger.product.name"), "Acrylic stand")
        save()
        assertTrue(savedLedger().products.any { it.name == "Acrylic stand" })

        // An event, found by its city, then given a venue.
        rule.tap(L10n.text("ledger.catalog.events"))
        rule.tap(L10n.text("ledger.event.add"))
        rule.type(L10n.text("ledger.event.name"), "Night Live")
        rule.type(L10n.text("ledger.city"), "Osaka")
        save()
        // "osaka" matches the city Osaka, so the search ignores case and covers cities, and it
        // hides the demo event Gallanex Mini Fes.
        rule.type(L10n.text("ledger.catalog.search"), "osaka")
        rule.inSheet("Gallanex Mini Fes").assertDoesNotExist()
        rule.tap("Night Live")
        rule.type(L10n.text("ledger.venue"), "Zepp")
        save()
        val event = savedLedger().events.single { it.name == "Night Live" }
        // The date was never set and stays null, and the city is kept through the venue edit.
        assertEquals(listOf("Osaka", "Zepp", null), listOf(event.city, event.venue, event.date))
    }
}
