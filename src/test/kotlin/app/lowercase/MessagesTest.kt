/*
 * Checks how the thread shows content seeded through the Web backend: a hostile message hidden
 * behind Show it, a threat flag with a safety sheet, the Facts panel, and swap and expense cards.
 * Everything is written to the store before the screen is asserted. Decisions are confirmed by
 * reading the proposals and expenses collections back. The second test drives ThreadViewModel with
 * no family seated, to see a failed write become a notice.
 */
package app.lowercase

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.lowercase.ai.ProposalDraft
import app.lowercase.ai.ProposalType
import app.lowercase.data.Assist
import app.lowercase.data.CheckedBy
import app.lowercase.data.MessageKind
import app.lowercase.data.Proposal
import app.lowercase.data.ProposalStatus
import app.lowercase.ui.ThreadViewModel
import app.lowercase.shared.ExpenseCategory
import app.lowercase.data.ExtractedBy
import app.lowercase.shared.Seat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessagesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    /**
     * Returns the stored documents of one collection under the family, as plain maps.
     */
    private fun stored(fid: String, kind: String) = web.db.store.children("families/$fid/$kind").map { it.second }

    @Test
    fun theThreadShieldsFlagsReadsFactsAndDecides() {
        val demo = rule.takeDemoSeat(web)
        web.say(demo.fid, "You ALWAYS do this, it's your fault")
        web.say(demo.fid, "Pay the $40 by Friday or you'll regret this")
        val pid = web.propose(demo.fid, ProposalDraft(ProposalType.SWAP, mapOf("give" to "2026-01-09", "take" to "2026-01-13")))
        // A SWAP message carries the proposal id as refId, which ties the card to that proposal.
        web.repo.let { runBlocking { it.sendMessage(demo.fid, web.uid, "Swap?", Assist.NONE, CheckedBy.NONE, Seat.A, kind = MessageKind.SWAP, refId = pid) } }
        val xid = runBlocking { web.repo.addExpense(demo.fid, Seat.A, 4_000, "Pharmacy", "2026-01-09", ExpenseCategory.MEDICAL, ExtractedBy.MANUAL) }
        // Likewise, an EXPENSE message carries the expense id as refId.
        runBlocking { web.repo.sendMessage(demo.fid, web.uid, "Expense", Assist.NONE, CheckedBy.NONE, Seat.A, kind = MessageKind.EXPENSE, refId = xid) }

        rule.waitForText("Show it")
        // The hostile text is hidden until Show it is pressed.
        rule.onNodeWithText("You ALWAYS do this, it's your fault").assertDoesNotExist()
        // Opens only the first Show it control.
        rule.onAllNodesWithText("Show it").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("You ALWAYS do this, it's your fault").assertExists()

        rule.onNodeWithText("Flagged as a threat").assertExists()
        rule.onNodeWithText("If you feel unsafe").performScrollTo().performClick()
        rule.waitForText("National Domestic Violence Hotline", substring = true)
        rule.onNodeWithContentDescription("Close").performClick()

        // Opens the second Facts control; the panel then reports no hostility but a threat,
        // answered in the cloud.
        rule.onAllNodesWithText("Facts")[1].performScrollTo().performClick()
        rule.waitForText("Hostility: none · threat")
        rule.waitForText("Answered: cloud · gemini-2.5-flash", substring = true)

        // Scrolls the list down to Mark paid before the swap card's text is asserted and its
        // buttons are pressed.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Mark paid"))
        // The two dates come from the proposal's give and take values.
        rule.onNodeWithText("Maya gives 2026-01-09 and takes 2026-01-13").assertExists()
        rule.onNodeWithText("Accept").performClick()
        // Accept counts as done only once the single stored proposal reads accepted.
        rule.waitUntil { stored(demo.fid, "proposals").single()["status"] == "accepted" }
        rule.onNodeWithText("Mark paid").performClick()
        rule.waitUntil { stored(demo.fid, "expenses").single()["status"] == "paid" }

    }

    @Test
    fun aFailedStoreWriteBecomesADismissibleNotice() {
        val vm = ThreadViewModel(app.graph)
        // A swap proposal in PROPOSED state that was never written to any store.
        val p = Proposal("p", ProposalType.SWAP, Seat.A, emptyMap(), ProposalStatus.PROPOSED, null, null, null)
        vm.decide(p, true)
        // Lets the view model's work on the main looper finish before the notice is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The store error's message follows a fixed prefix.
        assertEquals("Could not answer the request: Not seated in a family on this device.", vm.notice.value)
        // Dismissing sets the notice back to null.
        vm.clearNotice()
        assertEquals(null, vm.notice.value)
    }
}
