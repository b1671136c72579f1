/*
 * Robolectric Compose test of the calendar tab on MainActivity at a fixed phone size, driven
 * against the in-process Web fake. It checks today's cell and the week's handoff, then month
 * navigation, then a question answered by the cloud. Next it proposes a swap without AI and checks
 * the stored proposal and message. The other seat then accepts through the repo, and the test
 * watches the grid flip. Finally a forced offline route shows the fallback text.
 */
package app.lowercase

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.lowercase.ai.RouteOverride
import app.lowercase.shared.Seat
import app.lowercase.shared.ownerOn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalendarTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    /**
     * Builds the start of a day cell's content description: weekday, month name and day number in
     * the default locale, then ": with ". The owner's name follows, so callers append a name.
     */
    private fun cell(date: LocalDate) = DateTimeFormatter.ofPattern("EEEE MMMM d", Locale.getDefault()).format(date) + ": with "

    @Test
    fun theMonthGridAskingAndASwapWithoutAI() {
        val demo = rule.takeDemoSeat(web)
        rule.onNodeWithText("Calendar").performClick()
        val today = LocalDate.now()
        rule.waitForText(cell(today) + "Maya.", substring = true)
        // Finds the Monday of the current week; for example, a Wednesday has dayOfWeek 3, so the
        // test steps back two days. The handoff is checked only when that Monday lies in today's
        // month.
        val monday = today.minusDays(today.dayOfWeek.value - 1L)
        if (monday.month == today.month) rule.onNode(hasContentDescription(cell(monday) + "Maya. Handoff at 17:00.", substring = true)).assertExists()

        val month = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())
        // Going back then forward must return the header to the current month.
        rule.onNodeWithContentDescription("Previous month").performClick()
        rule.onNodeWithText(YearMonth.now().minusMonths(1).format(month)).assertExists()
        rule.onNodeWithContentDescription("Next month").performClick()
        rule.onNodeWithText(YearMonth.now().format(month)).assertExists()

        rule.onNode(hasSetTextAction() and hasText("Question")).performScrollTo().performTextInput("Who has Ava on Friday?")
        rule.onNodeWithText("Ask").performScrollTo().performClick()
        // Waits for the answer's line naming the cloud as its source.
        rule.waitForText("Answered: cloud · gemini-2.5-flash", substring = true)

        // Swap without AI: I (Dan) give one of my days this month and take today, one of Maya's.
        val custody = app.graph.session.flow.value.family!!.custody!!
        // Picks the first day this month owned by seat B, the test user's seat, as the day to
        // give.
        val give = (1..today.lengthOfMonth()).map { today.withDayOfMonth(it) }.first { ownerOn(it.toString(), custody) == Seat.B }
        rule.onNodeWithText("I give: pick a day").performScrollTo().performClick()
        rule.onNode(hasText(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.getDefault()).format(give), substring = true) and hasClickAction()).performClick()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("I take: pick a day").performScrollTo().performClick()
        // The take picker is accepted with its default selection, which the payload assertion
        // shows to be today.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Propose").performScrollTo().performClick()
        rule.waitForText("I give: pick a day")
        val proposal = web.db.store.children("families/${demo.fid}/proposals").single()
        // Dates are stored as ISO strings from LocalDate.toString.
        assertEquals(mapOf("give" to give.toString(), "take" to today.toString()), proposal.second["payload"])
        assertEquals("Swap request: I give $give, I take $today.", web.db.store.children("families/${demo.fid}/messages").last().second["text"])
        rule.waitForText(cell(today) + "Maya. Today. A swap for this day is waiting for an answer.", substring = true)

        // Seat A accepts directly through the repo, outside the UI. Today should then show as the
        // user's day, and the given day as the other parent's.
        runBlocking { web.repo.decideProposal(demo.fid, proposal.first, true, Seat.A) }
        rule.waitForText(cell(today) + "Dan.", substring = true)
        rule.onNode(hasContentDescription(cell(give) + "Maya.", substring = true)).assertExists()

        // With the route forced offline, changing month must show the offline fallback instead of
        // an answer.
        app.graph.router.setOverride(RouteOverride.OFFLINE)
        rule.onNodeWithContentDescription("Previous month").performClick()
        rule.waitForText("Unavailable: offline. Use the form below.")
    }
}
