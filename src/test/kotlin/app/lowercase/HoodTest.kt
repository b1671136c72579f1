/*
 * Checks the Under the hood screen: model status and download, the routing buttons, the config
 * table and the list of AI receipts. After each setting change, facts() calls readFactsView
 * through the app's router, so each assertion sees the routing the screen just selected.
 */
package app.lowercase

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.lowercase.ai.Source
import app.lowercase.ai.readFactsView
import app.lowercase.config.ConfigKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HoodTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun facts() = runBlocking { readFactsView(app.graph.router, "Pay $40 by Friday") }

    /**
     * Scrolls the first scrollable container until a node containing the text is in view, and
     * fails if there is none.
     */
    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true))

    @Test
    fun statusDownloadOverridesTableAndReceipts() {
        rule.onNodeWithText("Under the hood").performClick()
        rule.waitForText("Status: downloadable")
        rule.onNodeWithText("Cloud: available").assertExists()

        rule.onNodeWithContentDescription("On-device only").performClick()
        // With On-device only chosen and the model not yet downloaded, the facts call returns this
        // note.
        assertEquals("on-device model not available here", facts().note)
        rule.onNodeWithContentDescription("Simulate offline").performClick()
        rule.waitForText("Cloud: offline")
        rule.onNodeWithContentDescription("Auto").performClick()
        assertEquals(Source.IN_CLOUD, facts().source)

        rule.onNodeWithText("Download the on-device model").performClick()
        rule.waitForText("Status: available · download done")
        rule.onNodeWithText("Check again").performClick()
        // After the download and a re-check, the same call is answered on the device.
        assertEquals(Source.ON_DEVICE, facts().source)

        // The reader answers only the facts mode key and returns null for every other key; the
        // screen's table must then show the new value.
        app.graph.config.setReader { if (it == ConfigKey.MODE_FACTS.id) "only_in_cloud" else null }
        scrollTo("Incoming facts view")
        rule.waitForText("only_in_cloud")
        // The count of three receipts matches the three facts() calls above.
        scrollTo("AI receipts (3)")
        scrollTo("nothing left this device")
        rule.onNodeWithText("asked prefer_on_device", substring = true).assertExists()
        // 'Pay $40 by Friday' is 17 characters long.
        scrollTo("sent: the message (17 characters)")
        scrollTo("on-device model not available here")
    }
}
