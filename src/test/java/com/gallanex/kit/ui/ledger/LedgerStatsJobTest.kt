package com.gallanex.kit.ui.ledger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallanex.kit.MainActivity
import com.gallanex.kit.i18n.L10n
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Statistics rank the demo's members by quantity and by spending over a period. */
@RunWith(AndroidJUnit4::class)
class LedgerStatsJobTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun membersRankByQuantityAndSpending() {
        rule.openLedger()
        rule.onNodeWithText(L10n.text("ledger.stats")).performClick()
        rule.onNodeWithText(L10n.text("ledger.lifetime")).performClick()
        // By quantity: Mio 5 + 2 + 4 = 11, Rina 3, Sora 2.
        val pcs = L10n.text("ledger.countUnit")
        rule.onNodeWithText("11 $pcs").assertExists()
        assertTrue(top("Mio") < top("Rina") && top("Rina") < top("Sora"))

        // By spending in yen only Mio (27,000) and Rina (6,000) count; in yuan only Sora.
        rule.onNodeWithText(L10n.text("ledger.spending")).performClick()
        rule.onNodeWithText(money("JPY", 27_000)).assertExists()
        assertTrue(top("Mio") < top("Rina"))
        rule.onNodeWithText("JPY").performScrollTo().performClick()
        rule.onNodeWithText("CNY").performClick()
        rule.onNodeWithText(money("CNY", 16_000)).assertExists()
        rule.onNodeWithText("Rina").assertDoesNotExist()

        // The day period keeps today's records only: Mio's 7 and Rina's 3.
        rule.onNodeWithText(L10n.text("ledger.quantity")).performScrollTo().performClick()
        rule.onNodeWithText(L10n.text("ledger.day")).performScrollTo().performClick()
        rule.onNodeWithText("7 $pcs").assertExists()
        rule.onNodeWithText("Sora").assertDoesNotExist()
    }
}
