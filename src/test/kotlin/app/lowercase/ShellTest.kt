/*
 * Drives the main activity end to end under Robolectric at a fixed phone-sized screen. A second
 * user made through Web creates a demo family, and the test takes the other seat through the UI.
 * It then switches config and network state and checks the header chips, the hood screen and
 * giving the seat back. Network changes are made by swapping the shadowed active network and then
 * refreshing the app's device graph, so the app re-reads connectivity before the test waits on the
 * screen.
 */
package app.lowercase

import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.lowercase.config.ConfigKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ShellTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    /**
     * Captured once at construction so that network(true) can put back the exact network info
     * Robolectric started with, while network(false) sets it to null.
     */
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    @Suppress("DEPRECATION")
    private val connected = cm.activeNetworkInfo

    private fun network(on: Boolean) {
        shadowOf(cm).setActiveNetworkInfo(if (on) connected else null)
        // Runs the device refresh to completion, so the app re-reads connectivity after the shadow
        // changes and before any wait on screen text.
        runBlocking { app.graph.device.refresh() }
    }

    @Test
    fun headerChipsHoodAndGivingTheSeatBack() {
        val demo = rule.takeDemoSeat(web)
        assertTrue(rule.has("demo · Dan is a person now") && rule.has("emulators"))
        rule.waitForText("Gemini Nano can be downloaded")

        // The reader answers only for the cloud switch and returns null for every other key. It is
        // installed before the network toggles, so both the offline and the paused chip states are
        // seen with the cloud disabled.
        app.graph.config.setReader { if (it == ConfigKey.CLOUD_ENABLED.id) "false" else null }
        network(false)
        rule.waitForText("offline")
        assertTrue(!rule.has("cloud features paused"))
        network(true)
        rule.waitForText("cloud features paused")

        rule.onNodeWithText("Under the hood").performClick()
        rule.waitForText("Gemini Nano on this device")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.waitForText("Dan with Maya")

        rule.onNodeWithText("Give the seat back").performClick()
        rule.waitForText("Take Dan’s seat")
        // Giving the seat back is also checked on the stored data. The family document read
        // through the Web user's store shows seat b held by the bot, and the local session no
        // longer has a family id.
        assertEquals("bot", (web.family(demo.fid)!!["seats"] as Map<*, *>)["b"])
        assertEquals(null, app.graph.session.flow.value.fid)
    }
}
