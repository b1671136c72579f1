/*
 * Drives the message composer through MainActivity for a seated demo family. Each test checks both
 * what the screen says and what is stored under the family's messages in the Web backend. The
 * first test makes three sends in order from one field: a rule-flagged text, a threat that needs a
 * second confirmation, and an over-long text. The second test downloads the on-device model before
 * typing.
 */
package app.lowercase

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ComposerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    private fun type(text: String) {
        // Clears the field first, so each call replaces the previous draft instead of appending to
        // it.
        rule.onNodeWithText("Write a message").performTextClearance()
        rule.onNodeWithText("Write a message").performTextInput(text)
    }

    /**
     * Returns the family's stored message documents as plain maps, which the test reads by index.
     */
    private fun sent(fid: String) = web.db.store.children("families/$fid/messages").map { it.second }

    @Test
    fun rulesWhileTypingACheckOnSendAndTheThreatHold() {
        val demo = rule.takeDemoSeat(web)
        // With an empty draft, Send starts disabled.
        rule.onNodeWithText("Send").assertIsNotEnabled()
        type("You ALWAYS forget pickup at 5pm")
        rule.waitForText("always / never: 'always' and 'never' invite a defence, not an answer", substring = true)
        rule.onNodeWithText("rules while you type · one check when you send").assertExists()
        rule.onNodeWithText("Send").performClick()
        rule.waitUntil { sent(demo.fid).size == 1 }
        // A rule hint does not block sending: the text is stored unchanged, with checkedBy
        // IN_CLOUD and assist none.
        assertEquals(listOf("You ALWAYS forget pickup at 5pm", "IN_CLOUD", "none"), sent(demo.fid)[0].let { listOf(it["text"], it["checkedBy"], it["assist"]) })
        rule.waitForText("checked in the cloud")

        type("Pay up or you'll regret this")
        rule.onNodeWithText("This reads as a threat. It won't be rewritten.").assertExists()
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("Send anyway")
        // Still one stored message, because the first Send on a threat only asks for confirmation.
        assertEquals(1, sent(demo.fid).size)
        rule.onNodeWithText("Send anyway").performClick()
        rule.waitUntil { sent(demo.fid).size == 2 }
        // A threat confirmed with Send anyway is stored with checkedBy RULES.
        assertEquals("RULES", sent(demo.fid)[1]["checkedBy"])

        // 4001 characters: the send is refused with a notice, and the draft stays in the field.
        type("x".repeat(4001))
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("Not sent: message too long")
        rule.onNodeWithText("x".repeat(4001)).assertExists()
    }

    @Test
    fun aLiveCheckRunsOnThePauseOnceTheModelIsOnTheDevice() {
        rule.takeDemoSeat(web)
        rule.onNodeWithText("Under the hood").performClick()
        rule.onNodeWithText("Download the on-device model").performClick()
        rule.waitForText("Status: available · download done")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Gemini Nano on this device")
        rule.onNodeWithText("checks as you type · on this device").assertExists()

        type("Can we swap Friday?")
        // Advances the main looper by one second, so the check tied to a pause in typing can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        rule.waitForText("Answered: on this device", substring = true)
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("checked on this device")
    }
}
