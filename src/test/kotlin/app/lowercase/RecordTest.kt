/*
 * Walks the Record screen: the family's hash chain head, verification on the device, detection of
 * an edited message, and deletion of the family. The edit is written straight to the store, so the
 * check has to catch a change the app did not make.
 */
package app.lowercase

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RecordTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    @Test
    fun verifyTheChainThenDeleteTheFamily() {
        val demo = rule.takeDemoSeat(web)
        val first = web.say(demo.fid, "Pickup is at 5pm Friday.")
        web.say(demo.fid, "Thanks.")
        val head = web.family(demo.fid)!!["chainHead"] as Map<*, *>
        // Two messages were said, so the chain head's seq is 2.
        assertEquals(2L, head["seq"])

        rule.onNodeWithText("Record").performClick()
        // The head is shown as #seq, then the hash's first 16 characters and an ellipsis.
        rule.waitForText("#2 · ${(head["hash"] as String).take(16)}…")
        rule.onNodeWithText("Verify this record").performClick()
        rule.waitForText("Verified: 2 messages recomputed on this device match the server chain.")

        val path = "families/${demo.fid}/messages/$first"
        // Rewrites the first message's text in place and keeps its other fields as stored.
        web.db.store.write(path, web.db.store.get(path)!! + ("text" to "Pickup is at 6pm Friday."))
        // Waits until the session holds the edited text, so verification runs on it.
        rule.waitUntil { app.graph.session.flow.value.messages.any { it.text == "Pickup is at 6pm Friday." } }
        rule.onNodeWithText("Verify this record").performClick()
        // The first message was changed, so the break is reported at #1.
        rule.waitForText("Broken at message #1: the record was changed after it was stamped.")

        rule.onNodeWithText("Delete this family’s data").performScrollTo().performClick()
        rule.onNodeWithText("Delete everything").performScrollTo().performClick()
        // Confirms the deletion in the final dialog.
        rule.onNodeWithText("Delete").performClick()
        rule.waitForText("Take Dan’s seat")
        // The family document is gone from the store.
        assertNull(web.family(demo.fid))
    }
}
