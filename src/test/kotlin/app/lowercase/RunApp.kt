package app.lowercase

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way the launcher does (its MAIN/LAUNCHER activity from AndroidManifest.xml)
 * under Robolectric, optionally clicks on texts, prints what is on screen and saves a screenshot.
 * Not run by `mvn test` (the name does not end in Test). Run it with
 *   mvn test -Dtest=RunApp [-Dlink=lowercase://seat/CODE] [-Ddemo] [-Dsay='text|text'] [-Dclick='Under the hood|Label=text']
 *     [-Dpick=photo.png] [-Dshot=target/run-app.png] [-Dtree=true]
 * -Dlink opens the app with that link (a VIEW intent). -Ddemo first plays the web demo ([Web]): it creates a demo
 * family, prints its seat code and link and opens the app with that link; -Dsay has Maya (seat A) post those
 * messages before the app opens. -Dclick takes items separated by '|', one after the other: a text to click, or
 * `Label=text` to type text into the field with that label or placeholder. -Dpick answers the activity a click
 * started for a result (the photo picker) with that file's Uri.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // a phone, not Robolectric's default 320x470dp
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        var link = System.getProperty("link", "")
        val demoFirst = System.getProperty("demo") != null
        if (demoFirst) {
            val web = Web()
            val demo = web.demo()
            items("say").forEach { web.say(demo.fid, it) }
            link = "lowercase://seat/${demo.seatCode}"
            println("--- demo family ${demo.fid}: seat code ${demo.seatCode}, link $link")
        }
        val intent = if (link.isNotEmpty()) Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        else checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) {
            "no MAIN/LAUNCHER activity in AndroidManifest.xml"
        }
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            compose.waitForIdle()
            if (demoFirst) compose.waitUntil(10_000) { app.graph.session.flow.value.loaded }
            printScreen()
            val pick = System.getProperty("pick", "")
            for (item in items("click")) {
                val label = item.substringBefore('=')
                val node = compose.onAllNodesWithText(label).onFirst()
                runCatching { node.performScrollTo() }   // fails if it has no scrollable parent: fine
                if ('=' in item) {
                    val text = item.substringAfter('=')
                    println("> type \"$text\" into \"$label\"")
                    node.performTextInput(text)
                } else {
                    println("> click \"$item\"")
                    node.performClick()
                }
                compose.waitForIdle()
                if (pick.isNotEmpty()) scenario.onActivity { activity ->
                    val shadow = shadowOf(activity)
                    val started = shadow.nextStartedActivityForResult ?: return@onActivity
                    println("> pick $pick")
                    val before = screenTexts()
                    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(pick).absoluteFile)))
                    // the photo is decoded and read off the main thread: wait until the screen shows the outcome
                    compose.waitUntil(15_000) {
                        screenTexts() != before && compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
                            .fetchSemanticsNodes().isEmpty()
                    }
                }
                compose.waitForIdle()
                printScreen()
            }
            if (System.getProperty("tree").toBoolean()) {
                compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
                    println(compose.onAllNodes(isRoot())[i].printToString())
                }
            }
            val file = screenshot().savePng(System.getProperty("shot", "target/run-app.png"))
            println("--- screenshot: $file")
        }
    }

    /** The non-blank items of a '|'-separated system property. */
    private fun items(key: String) = System.getProperty(key, "").split('|').map { it.trim() }.filter { it.isNotEmpty() }

    /** Every text on screen, a field's text included. */
    private fun screenTexts(): List<String> =
        compose.onAllNodes(hasText("", substring = true) or SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" })
            }

    private fun printScreen() {
        println("--- on screen ---")
        screenTexts().forEach { println(it) }
    }
}
