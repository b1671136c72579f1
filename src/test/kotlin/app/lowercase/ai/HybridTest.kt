/*
 * Runs the Hybrid gateway on a fresh named FirebaseApp under Robolectric to follow the on-device
 * model's lifecycle. At first the model is only downloadable, so warm-up fails and facts are read
 * in the cloud. It is then fetched through the download flow, after which warm-up succeeds and the
 * same facts feature runs on the device. In testConfig facts prefer the device, so the change of
 * source comes only from the device status Hybrid reports.
 */
package app.lowercase.ai

import androidx.test.core.app.ApplicationProvider
import app.lowercase.shared.Hostility
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.ai.FirebaseAI
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HybridTest {
    @Test
    fun downloadThenReadFactsOnTheDevice() = runBlocking {
        val app = FirebaseApp.initializeApp(
            ApplicationProvider.getApplicationContext(),
            FirebaseOptions.Builder().setProjectId("demo-lowercase").setApplicationId("1:1:android:1").setApiKey("key").build(),
            "hybrid",
        )
        val hybrid = Hybrid(FirebaseAI.getInstance(app), { "gemini-nano" })
        val receipts = Receipts()
        val router = Router(testConfig(), hybrid, receipts, { true })
        assertEquals(DeviceStatus.DOWNLOADABLE, hybrid.deviceStatus())
        assertEquals(false, hybrid.warmUp())

        val before = readFactsView(router, "Pay the $40 by Friday")
        assertEquals(Source.IN_CLOUD, before.source)

        // Collecting the whole flow waits for the download to end; the steps begin with Started
        // and finish with Completed.
        val steps = hybrid.download().toList()
        assertTrue(steps.first() is ModelDownload.Started)
        assertEquals(ModelDownload.Completed, steps.last())
        assertEquals(DeviceStatus.AVAILABLE, hybrid.deviceStatus())
        assertTrue(hybrid.warmUp())

        val facts = readFactsView(router, "Pay the $40 by Friday or you'll regret this")
        assertEquals(Source.ON_DEVICE, facts.source)
        assertEquals(ON_DEVICE_MODEL_LABEL, receipts.list()[0].model)
        // An on-device read uploads nothing, so leftDevice stays null.
        assertEquals(null, receipts.list()[0].leftDevice)
        // Threat is reported separately from hostility: the threatening phrase sets threat while
        // hostility stays NONE, and no asks are extracted.
        assertEquals(Hostility.NONE, facts.data?.hostility)
        assertEquals(true, facts.data?.threat)
        assertEquals(emptyList<String>(), facts.data?.asks)
        assertTrue(receipts.list()[0].usage!!.inputTokens > 0)
    }
}
