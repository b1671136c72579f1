/*
 * Covers taking a seat in a family through MainActivity and a Web demo family: the seat code
 * field, a good or rejected code, reopening the app, and seat links. BannerTest renders
 * LowercaseNav on its own with a chosen AppGraph. This lets it show the configuration banner both
 * for missing settings and for the shipped ones.
 */
package app.lowercase

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import app.lowercase.ui.LowercaseNav
import app.lowercase.ui.theme.LowercaseTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SeatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val web = Web()

    /**
     * Replaces the seat code and submits it.
     */
    private fun takeSeat(code: String) {
        rule.onNodeWithTag("seatCode").performTextClearance()
        rule.onNodeWithTag("seatCode").performTextInput(code)
        rule.onNodeWithText("Take the seat").performClick()
    }

    @Test
    fun takeASeatThenReopenStraightIntoTheFamily() {
        rule.onNodeWithText("Take the seat").assertIsNotEnabled()
        // 'ab-c' shows as ABC: letters are uppercased and the hyphen is dropped, and three
        // characters keep the button disabled.
        rule.onNodeWithTag("seatCode").performTextInput("ab-c")
        rule.onNodeWithText("ABC").assertExists()
        rule.onNodeWithText("Take the seat").assertIsNotEnabled()
        // The input is appended: ' 23x' adds 23X without the space, giving six characters, and the
        // button becomes enabled.
        rule.onNodeWithTag("seatCode").performTextInput(" 23x")
        rule.onNodeWithText("ABC23X").assertExists()
        rule.onNodeWithText("Take the seat").assertIsEnabled()

        val demo = web.demo()
        takeSeat(demo.seatCode)
        rule.waitForText("Dan with Maya")
        assertTrue(rule.has("demo · Dan is a person now"))
        // Seat b of the family now holds this device's signed-in uid.
        assertEquals(app.graph.session.flow.value.uid, (web.family(demo.fid)!!["seats"] as Map<*, *>)["b"])

        // A second launch goes straight to the family screen, with no code entered.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("Dan with Maya")
        }
        // A new process on this device restores the saved family for the signed-in user.
        assertEquals(demo.fid, AppGraph(app).session.flow.value.fid)
    }

    @Test
    fun aRejectedCodeShowsTheServersMessage() {
        takeSeat("ZZZZZZ")
        rule.waitForText("That code doesn't match a seat.")
        // After the rejection the button is enabled again, so another code can be tried.
        rule.onNodeWithText("Take the seat").assertIsEnabled()
    }

    @Test
    fun seatLinksClaimAtStartAndWhileRunning() {
        val first = web.demo()
        // Closes the activity the rule started, so the one launched by the link runs alone.
        rule.activityRule.scenario.close()
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("lowercase://seat/${first.seatCode}")).setPackage(app.packageName)).use { scenario ->
            rule.waitForText("Dan with Maya")
            assertEquals(first.fid, app.graph.session.flow.value.fid)
            val second = web.demo()
            scenario.onActivity {
                // An https seat link delivered to the running activity moves the session to the
                // second family.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("https://seats.example/seat/${second.seatCode}")))
            }
            rule.waitUntil(5_000) { app.graph.session.flow.value.fid == second.fid }
            rule.waitForText("Dan with Maya")
        }
    }
}

/**
 * Uses a plain compose rule with no activity, so each test picks the AppGraph it renders.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class BannerTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun missingSettingsAreNamedAndTheSeatIsOff() {
        // Settings holding only the project id leave the application id and the API key missing.
        val graph = AppGraph(app, Settings(mapOf("firebase.projectId" to "demo-lowercase")))
        rule.setContent { LowercaseTheme { LowercaseNav(graph) } }
        rule.onNodeWithText("Not configured").assertExists()
        // The banner names each missing key.
        rule.waitForText("firebase.applicationId, firebase.apiKey", substring = true)
        assertTrue(!rule.has("Emulator mode"))
        rule.onNodeWithTag("seatCode").performTextInput("ABC23X")
        // A well-formed code still leaves the button disabled while the app is not configured.
        rule.onNodeWithText("Take the seat").assertIsNotEnabled()
        rule.onNodeWithText("Under the hood").performClick()
        rule.onNodeWithText("Not configured").assertExists()
        // The router reports the same reason the banner shows.
        assertEquals("Not configured", graph.router.cloudBlocked())
    }

    @Test
    fun shippedSettingsShowTheEmulatorHost() {
        rule.setContent { LowercaseTheme { LowercaseNav(app.graph) } }
        // With the shipped settings, the banner shows emulator mode pointed at localhost.
        rule.waitForText("local emulators at localhost", substring = true)
    }
}
