/*
 * Tests the Router's route table and its call bookkeeping. resolveRoute takes the requested mode,
 * an override, the device status and an optional blocking reason. It returns either a mode to run
 * with, or null with the reason nothing can run. cloudBlocked ranks the reasons the cloud is
 * unavailable. The receipt test checks that each Router call writes exactly one receipt, whether
 * it succeeds, is discarded, fails or is refused, while only some calls reach the gateway.
 */
package app.lowercase.ai

import app.lowercase.config.ConfigKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RouterTest {
    /**
     * device=false maps to DOWNLOADABLE, so these cases show that a model not yet downloaded
     * counts as absent.
     */
    private fun route(requested: RequestedMode, override: RouteOverride = RouteOverride.AUTO, device: Boolean = false, blocked: String? = null) =
        resolveRoute(RouteInput(requested, override, if (device) DeviceStatus.AVAILABLE else DeviceStatus.DOWNLOADABLE, blocked))

    @Test
    fun routeResolution() {
        val noDevice = "on-device model not available here"
        assertEquals(Route(RequestedMode.ONLY_ON_DEVICE), route(RequestedMode.ONLY_ON_DEVICE, device = true))
        assertEquals(Route(null, noDevice), route(RequestedMode.ONLY_ON_DEVICE))
        assertEquals(Route(RequestedMode.PREFER_ON_DEVICE), route(RequestedMode.PREFER_ON_DEVICE))
        // With the cloud blocked but a device model present, a preferring mode narrows to
        // ONLY_ON_DEVICE. With no model, the reasons are joined as "offline; " followed by the
        // device reason.
        assertEquals(Route(RequestedMode.ONLY_ON_DEVICE), route(RequestedMode.PREFER_ON_DEVICE, device = true, blocked = "offline"))
        assertEquals(Route(null, "offline; $noDevice"), route(RequestedMode.PREFER_ON_DEVICE, blocked = "offline"))
        // PREFER_IN_CLOUD keeps its mode while the cloud is open, even when the device could run
        // the call.
        assertEquals(Route(RequestedMode.PREFER_IN_CLOUD), route(RequestedMode.PREFER_IN_CLOUD, device = true))
        assertEquals(Route(RequestedMode.ONLY_ON_DEVICE), route(RequestedMode.PREFER_IN_CLOUD, device = true, blocked = "offline"))
        assertEquals(Route(null, "offline; $noDevice"), route(RequestedMode.PREFER_IN_CLOUD, blocked = "offline"))
        // ONLY_IN_CLOUD never falls back to the device; the block reason is returned as it is.
        assertEquals(Route(null, "cloud features paused"), route(RequestedMode.ONLY_IN_CLOUD, blocked = "cloud features paused"))
        // FORCE_DEVICE overrides even an only-in-cloud request, and FORCE_CLOUD overrides an
        // only-on-device one. A forced cloud that is blocked reports just the block reason, with
        // no device part.
        assertEquals(Route(RequestedMode.ONLY_ON_DEVICE), route(RequestedMode.ONLY_IN_CLOUD, RouteOverride.FORCE_DEVICE, device = true))
        assertEquals(Route(null, noDevice), route(RequestedMode.ONLY_IN_CLOUD, RouteOverride.FORCE_DEVICE))
        assertEquals(Route(RequestedMode.ONLY_IN_CLOUD), route(RequestedMode.ONLY_ON_DEVICE, RouteOverride.FORCE_CLOUD, device = true))
        assertEquals(Route(null, "offline"), route(RequestedMode.ONLY_ON_DEVICE, RouteOverride.FORCE_CLOUD, blocked = "offline"))
    }

    @Test
    fun cloudBlockedReasons() {
        // Both vars are read through lambdas on every cloudBlocked call, so changing them later
        // changes the answer.
        var online = true
        var removed: String? = null
        val config = testConfig()
        val router = Router(config, FakeGateway(), Receipts(), { online }, { removed })
        assertNull(router.cloudBlocked())
        // A manual OFFLINE override wins even while the network is up.
        router.setOverride(RouteOverride.OFFLINE)
        assertEquals("offline", router.cloudBlocked())
        router.setOverride(RouteOverride.AUTO)
        online = false
        assertEquals("offline", router.cloudBlocked())
        // Once config turns the cloud off, its reason replaces "offline" even though the network
        // is still down. A non-null value from the last lambda then replaces both.
        config.setReader { if (it == ConfigKey.CLOUD_ENABLED.id) "false" else null }
        assertEquals("cloud features paused", router.cloudBlocked())
        removed = "Not configured"
        assertEquals("Not configured", router.cloudBlocked())
    }

    @Test
    fun oneReceiptPerCall() = runBlocking {
        val gateway = FakeGateway(DeviceStatus.AVAILABLE)
        val receipts = Receipts()
        val router = Router(testConfig(ConfigKey.MODE_FACTS to "only_on_device"), gateway, receipts, { true })
        // The spec uses the reply mode key, so runText follows prefer_on_device from testConfig
        // and passes that mode to the gateway.
        val spec = CallSpec(FeatureId.REPLY, ConfigKey.MODE_REPLY, ConfigKey.MODEL_MAIN, "sys", uploadDescription = "the question", label = "ask")

        gateway.reply("  an answer ")
        val ok = router.runText(spec, "hi")
        assertEquals("an answer", ok.data)
        // Receipts are listed newest first, so index 0 is always the call just made. Its note is
        // the spec's label.
        assertEquals(listOf(Source.IN_CLOUD, "gemini-main", "the question", "ask"), receipts.list()[0].let { listOf(it.source, it.model, it.leftDevice, it.note) })
        assertEquals(RequestedMode.PREFER_ON_DEVICE, gateway.requests[0].mode)

        // Facts are only_on_device here, so an answer sourced from the cloud is discarded. The
        // receipt still records the note and the token usage.
        gateway.reply("{}", Source.IN_CLOUD)
        val discarded = router.runJson(spec.copy(feature = FeatureId.FACTS, modeKey = ConfigKey.MODE_FACTS), "x")
        assertNull(discarded.data)
        assertEquals("answer did not come from this device, discarded", receipts.list()[0].note)
        assertEquals(TokenUsage(3, 4), receipts.list()[0].usage)

        // A fenced json answer is unwrapped before parsing. Plain text that is not JSON is
        // reported with the note "unreadable answer".
        gateway.reply("```json\n{\"a\": 1}\n```")
        assertEquals("1", router.runJson(spec, "x").data?.get("a").toString())
        gateway.reply("not json")
        assertEquals("unreadable answer", router.runJson(spec, "x").note)

        // The bracketed prefix is stripped from the exception message to form the note, and a
        // failed call carries no usage.
        gateway.replies += IllegalStateException("[net] timeout")
        val failed = router.runText(spec, "x")
        assertEquals("timeout", failed.note)
        assertNull(receipts.list()[0].usage)

        // Offline with no device model, the gateway is not called; the result comes from rules,
        // with both reasons joined in the note.
        router.setOverride(RouteOverride.OFFLINE)
        gateway.device = DeviceStatus.UNAVAILABLE
        val none = router.runText(spec, "x")
        assertEquals(Source.RULES, none.source)
        assertEquals("offline; on-device model not available here", none.note)
        // There are six receipts for six calls but only four gateway requests. The throwing call
        // is not recorded by FakeGateway, and the rules answer never reached it.
        assertEquals(6, receipts.list().size)
        assertEquals(4, gateway.requests.size)
    }
}
