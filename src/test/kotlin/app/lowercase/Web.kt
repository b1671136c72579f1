/*
 * Test helpers shared by the UI and repository tests. Web is a second signed-in user on its own
 * named FirebaseApp, so it writes through a separate FamilyRepo while the app under test uses its
 * own. Its methods block on the repo calls, which lets tests set up server state in straight-line
 * code. The top-level extensions give Compose tests a text-or-description lookup over the unmerged
 * tree. takeDemoSeat chains them: Web creates a demo family, then the UI types its seat code and
 * waits for the family screen.
 */
package app.lowercase

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.lowercase.ai.ProposalDraft
import app.lowercase.data.Assist
import app.lowercase.data.CheckedBy
import app.lowercase.data.DemoFamily
import app.lowercase.data.FamilyRepo
import app.lowercase.shared.Seat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await

/** The web demo's side in tests: another user of the same stand-in project, holding seat A. */
class Web {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Reuses the app named web if an earlier test already created it, because initializing the
     * same app name twice throws.
     */
    val app: FirebaseApp = FirebaseApp.getApps(context).firstOrNull { it.name == "web" } ?: FirebaseApp.initializeApp(
        context,
        FirebaseOptions.Builder().setProjectId("demo-lowercase").setApplicationId("1:1:web:1").setApiKey("web").build(),
        "web",
    )
    val db: FirebaseFirestore = FirebaseFirestore.getInstance(app)
    val repo = FamilyRepo(db, FirebaseFunctions.getInstance(app))
    /**
     * Signs in anonymously only when no user is signed in yet, so repeated Web instances in one
     * process keep the same uid.
     */
    val uid: String = runBlocking {
        FirebaseAuth.getInstance(app).let { it.currentUser ?: it.signInAnonymously().await().user!! }.uid
    }

    fun demo(): DemoFamily = runBlocking { repo.createDemoFamily() }

    /**
     * Every message from this helper is sent as seat A, with no assist and no check.
     */
    fun say(fid: String, text: String) = runBlocking { repo.sendMessage(fid, uid, text, Assist.NONE, CheckedBy.NONE, Seat.A) }

    fun propose(fid: String, draft: ProposalDraft) = runBlocking { repo.proposeChange(fid, draft, Seat.A) }

    /**
     * Reads the family document straight from db.store rather than through FamilyRepo parsing.
     * Callers index its fields by name, and the result can be null.
     */
    fun family(fid: String) = db.store.get("families/$fid")
}

/**
 * Resolved on every access rather than cached, so it always returns the current test application.
 */
val app: LowercaseApp get() = ApplicationProvider.getApplicationContext()

/** Waits until a node with this text (or, for chips, this description) is on screen. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 5_000) =
    waitUntil(timeoutMs) {
        // Matches either text or content description, so chips that only expose a description also
        // count. Searching the unmerged tree finds text even inside merged parent nodes.
        onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

/**
 * Uses the same match as waitForText but checks only once, with no waiting, and returns false if
 * nothing matches yet.
 */
fun SemanticsNodeInteractionsProvider.has(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Takes seat B of a new demo family through the seat screen and waits for the family. */
fun ComposeTestRule.takeDemoSeat(web: Web): DemoFamily {
    val demo = web.demo()
    // The seat code comes from the server-created demo, so it must be typed before the family can
    // load. The final wait is on the family's title text.
    onNode(androidx.compose.ui.test.hasTestTag("seatCode")).performTextInput(demo.seatCode)
    onNode(hasText("Take the seat")).performClick()
    waitForText("Dan with Maya")
    return demo
}
