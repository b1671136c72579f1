/*
 * Robolectric Compose test of the Messages tab's two private chats against the Web fake. The other
 * seat posts a message, and the test asks Help me reply, checks the receipt's feature, and closes
 * the chat. It then opens Talk it through first on a message, sends the starter prompt, waits for
 * a second receipt, and closes the conversation.
 */
package app.lowercase

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.lowercase.ai.FeatureId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ChatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    @Test
    fun helpMeReplyAndTalkingItThroughFirst() {
        val demo = rule.takeDemoSeat(web)
        // An incoming message from the other seat is needed, because the help chat and the bubble
        // buttons work from the other parent's messages.
        web.say(demo.fid, "Where is the jacket?")
        rule.onNodeWithText("Help me reply").performScrollTo().performClick()
        rule.onNode(hasSetTextAction() and hasText("What do you want to say?")).performTextInput("How do I answer?")
        rule.onNodeWithText("Ask").performClick()
        rule.waitForText("Answered: cloud · gemini-2.5-flash", substring = true)
        // After one answer there is exactly one receipt, and it must name the reply feature.
        assertEquals(FeatureId.REPLY, app.graph.receipts.list().first().feature)
        rule.onNodeWithText("Close").performScrollTo().performClick()
        rule.onNodeWithText("Help me reply").assertExists()

        // onFirst is used because more than one bubble may show this button.
        rule.onAllNodesWithText("Talk it through first").onFirst().performScrollTo().performClick()
        rule.waitForText("A short private conversation with a calm coach", substring = true)
        // The message must appear twice: once in the thread and once inside the opened
        // conversation.
        rule.onAllNodesWithText("Where is the jacket?").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.onNodeWithText("Help me calm down before I reply.").performClick()
        // The starter prompt makes a second AI call, which adds a second receipt.
        rule.waitUntil { app.graph.receipts.list().size == 2 }
        rule.onNodeWithContentDescription("Close").performClick()
        // Closing must remove every node of the conversation.
        rule.waitUntil { rule.onAllNodesWithText("A short private conversation", substring = true).fetchSemanticsNodes().isEmpty() }
    }
}
