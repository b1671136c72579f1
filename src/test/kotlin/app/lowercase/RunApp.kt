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
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way the launcher does (its MAIN/LAUNCHER activity from AndroidManifest.xml)
 * under Robolectric, optionally clicks on texts, prints what is on screen and saves a screenshot.
 * Not run by `mvn test` (the name does not end in Test). Run it with
 *   mvn test -Dtest=RunApp [-Dlink=lowercase://seat/CODE] [-Dclick='Under the hood'] [-Dshot=target/run-app.png] [-Dtree=true]
 * -Dlink opens the app with that link (a VIEW intent); -Dclick takes texts separated by '|', clicked one after the other.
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
        val link = System.getProperty("link", "")
        val intent = if (link.isNotEmpty()) Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        else checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) {
            "no MAIN/LAUNCHER activity in AndroidManifest.xml"
        }
        ActivityScenario.launch<Activity>(intent).use {
            compose.waitForIdle()
            for (text in System.getProperty("click", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }) {
                println("> click \"$text\"")
                val node = compose.onAllNodesWithText(text).onFirst()
                runCatching { node.performScrollTo() }   // fails if it has no scrollable parent: fine
                node.performClick()
                compose.waitForIdle()
            }
            println("--- on screen ---")
            compose.onAllNodes(hasText("", substring = true) or SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { node ->
                    val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field] $it" })
                    texts.forEach { println(it) }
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
}
