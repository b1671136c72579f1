package app.lowercase.ai

import app.lowercase.config.Config
import app.lowercase.config.ConfigKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/**
 * The single AI funnel. Features call [runText]/[runJson] and get back an [AIResult]; every call is
 * recorded as one receipt.
 *
 * Each call is resolved against the feature's request-time mode key and the global override, then the
 * gateway is invoked.
 */
class Router(
    /** Config the router reads routing modes and model names from. */
    val config: Config,
    /** The one backend seam; everything routes through it. */
    val gateway: ModelGateway,
    /** Where each call's receipt goes. */
    val receipts: Receipts,
    private val online: () -> Boolean,
    /** Non-null reason when the cloud path is unavailable. */
    private val unavailable: () -> String? = { null },
    /**
     * Millisecond timestamps for latency. Based on `System.nanoTime` so that every latency, a delta
     * between two calls, is not distorted when the wall clock is set.
     */
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val overrideState = MutableStateFlow(RouteOverride.AUTO)

    /** The override the user last set. */
    val override: StateFlow<RouteOverride> = overrideState.asStateFlow()

    /** Set the global override. */
    fun setOverride(o: RouteOverride) {
        // Takes effect on the next call: runModel reads the override when it resolves its route,
        // so calls already past routing are unaffected.
        overrideState.value = o
    }

    /** The override currently in force. */
    val currentOverride: RouteOverride
        get() = overrideState.value

    /**
     * Why remote models cannot be called right now, or null when they can: the cloud is unavailable, the
     * master cloud switch is off, the override forces offline, or there is no network.
     */
    fun cloudBlocked(): String? {
        // Checked in order, so the first reason wins: an unavailable cloud beats the paused
        // switch, which beats offline. The OFFLINE override and a lost network give the same
        // "offline" reason.
        val removed = unavailable()
        if (removed != null) return removed
        if (!config.cfgBool(ConfigKey.CLOUD_ENABLED)) return "cloud features paused"
        if (currentOverride == RouteOverride.OFFLINE || !online()) return "offline"
        return null
    }

    /** True when the cloud leg may be called; see [cloudBlocked] for why not. */
    fun cloudAllowed(): Boolean = cloudBlocked() == null

    /** The mode a feature asked for, read from config at request time. */
    fun requestedMode(key: ConfigKey): RequestedMode {
        // The key's config default becomes the fallback handed to RequestedMode.of for the live
        // value, and ONLY_IN_CLOUD is the fallback for the default itself.
        val fallback = RequestedMode.of(config.defaults[key.id].orEmpty(), RequestedMode.ONLY_IN_CLOUD)
        return RequestedMode.of(config.cfg(key), fallback)
    }

    /** Current time from the router's clock. */
    fun now(): Long = clock()

    /** Append one step's receipt. */
    fun record(
        feature: FeatureId,
        requested: RequestedMode,
        result: AIResult<*>,
        usage: TokenUsage? = null,
    ) {
        receipts.add(feature, requested, result, usage)
    }

    /** Run a free-text model; [AIResult.data] is the trimmed text or null. */
    suspend fun runText(spec: CallSpec, prompt: String): AIResult<String> =
        runModel(spec, prompt) { it.trim() }

    /** Run a JSON model; [AIResult.data] is the parsed object, null when the output did not parse. */
    suspend fun runJson(spec: CallSpec, prompt: String): AIResult<JsonObject> =
        runModel(spec, prompt) { parseJsonObject(stripFences(it)) }

    /**
     * Shared body: resolve the route, invoke the gateway, and fold every outcome (success, parse failure,
     * or model failure) into exactly one receipt.
     */
    private suspend fun <T> runModel(spec: CallSpec, prompt: String, parse: (String) -> T?): AIResult<T> {
        // The mode the feature asked for, read fresh at request time.
        val requested = requestedMode(spec.modeKey)
        val route = resolveRoute(
            RouteInput(
                requested = requested,
                device = gateway.deviceStatus(withImage = spec.image != null),
                override = currentOverride,
                // A removed, switched-off or unreachable cloud is one more routing input.
                cloudBlocked = cloudBlocked(),
            ),
        )

        // Timing starts after routing, so latency covers only the gateway call and parsing, not
        // the device status check.
        val t0 = clock()
        // Read by finish when it records. It is set as soon as a reply arrives, so discarded and
        // unreadable replies are receipted with their token usage, while failures and no-route
        // results carry none.
        var usage: TokenUsage? = null

        // The receipt carries the spec's label as its note when the result has none; the caller gets the
        // result unchanged.
        fun finish(r: AIResult<T>): AIResult<T> {
            val labelled = if (r.note == null && spec.label != null) r.copy(note = spec.label) else r
            record(spec.feature, requested, labelled, usage)
            return r
        }

        // No leg can run: the gateway is never called, and the receipt shows RULES with zero
        // latency and the route's reason.
        val mode = route.mode
            ?: return finish(
                AIResult(
                    data = null,
                    source = Source.RULES,
                    latencyMs = 0L,
                    model = "none",
                    leftDevice = null,
                    note = route.note,
                ),
            )

        // Read even for on-device routes, because it labels cloud replies and every failure
        // receipt.
        val cloudModel = config.cfg(spec.modelKey)

        try {
            val reply = gateway.generate(
                ModelRequest(
                    feature = spec.feature,
                    mode = mode,
                    modelName = cloudModel,
                    system = spec.system,
                    prompt = prompt,
                    output = spec.output,
                    image = spec.image,
                    maxOutputTokens = spec.maxOutputTokens,
                ),
            )
            val latencyMs = clock() - t0
            usage = reply.usage
            // Only a cloud reply means the upload left the device.
            val uploaded = spec.uploadDescription.takeIf { reply.source == Source.IN_CLOUD }
            val label = if (reply.source == Source.ON_DEVICE) ON_DEVICE_MODEL_LABEL else cloudModel

            // A PREFER route may be answered by either leg. Only ONLY_ON_DEVICE rejects a reply
            // from elsewhere, after usage and upload are known, so the receipt still shows them.
            if (mode == RequestedMode.ONLY_ON_DEVICE && reply.source != Source.ON_DEVICE) {
                return finish(
                    AIResult(
                        data = null,
                        source = reply.source,
                        latencyMs = latencyMs,
                        model = label,
                        // An on-device-only call never uses an answer from anywhere else.
                        note = "answer did not come from this device, discarded",
                        leftDevice = uploaded,
                    ),
                )
            }

            // Only runJson's parser can return null here. runText's trimmed text, even when empty,
            // always counts as an answer.
            val extracted = parse(reply.text)
                ?: return finish(
                    AIResult(
                        data = null,
                        source = reply.source,
                        latencyMs = latencyMs,
                        model = label,
                        note = "unreadable answer",
                        leftDevice = uploaded,
                    ),
                )
            return finish(
                AIResult(source = reply.source, data = extracted, latencyMs = latencyMs, model = label, leftDevice = uploaded),
            )
        } catch (e: CancellationException) {
            // Never swallow cancellation: coroutine cancellation and flow timeouts are normal exits.
            throw e
        } catch (e: Exception) {
            // A real model failure, receipted with the leg the call needed: ON_DEVICE for an on-device-only
            // call, IN_CLOUD otherwise.
            val errSource = if (mode == RequestedMode.ONLY_ON_DEVICE) Source.ON_DEVICE else Source.IN_CLOUD
            return finish(
                AIResult(
                    data = null,
                    source = errSource,
                    latencyMs = clock() - t0,
                    model = cloudModel,
                    leftDevice = null,
                    // The error message without a leading [tag], capped in length.
                    note = shortError(e),
                ),
            )
        }
    }
}

/**
 * The routing decision, as a pure function of its inputs: given a call's requested mode, the global
 * override, the device, and the network, which leg runs.
 *
 * When no leg can run, the [Route] has a null [Route.mode] and a note saying why.
 */
fun resolveRoute(input: RouteInput): Route {
    // Any status other than AVAILABLE counts as no device.
    val deviceReady = input.device == DeviceStatus.AVAILABLE
    val cloudBlocked = input.cloudBlocked
    // The cloud is judged only by cloudBlocked. The OFFLINE override blocks the cloud only because
    // the caller reports it here.
    val cloudReady = cloudBlocked == null

    return when (input.override) {
        // Forced to the device: every call goes local regardless of what its table cell asked.
        RouteOverride.FORCE_DEVICE ->
            if (deviceReady) Route(RequestedMode.ONLY_ON_DEVICE) else Route(mode = null, note = NO_DEVICE)
        // Forced to the cloud: every call goes remote when the cloud can be reached.
        RouteOverride.FORCE_CLOUD ->
            if (cloudReady) Route(RequestedMode.ONLY_IN_CLOUD) else Route(mode = null, note = cloudBlocked)
        // Auto honours each call's requested mode; Force offline is the same resolution with the cloud
        // reported as blocked.
        RouteOverride.AUTO, RouteOverride.OFFLINE -> when (input.requested) {
            RequestedMode.ONLY_ON_DEVICE ->
                if (deviceReady) Route(RequestedMode.ONLY_ON_DEVICE) else Route(mode = null, note = NO_DEVICE)
            RequestedMode.PREFER_ON_DEVICE ->
                // If neither leg can run, the result is "no route".
                if (cloudReady) Route(RequestedMode.PREFER_ON_DEVICE)
                else if (deviceReady) Route(RequestedMode.ONLY_ON_DEVICE)
                else Route(mode = null, note = "$cloudBlocked; $NO_DEVICE")
            RequestedMode.PREFER_IN_CLOUD ->
                when {
                    cloudReady -> Route(RequestedMode.PREFER_IN_CLOUD)
                    deviceReady -> Route(RequestedMode.ONLY_ON_DEVICE)
                    else -> Route(mode = null, note = "$cloudBlocked; $NO_DEVICE")
                }
            RequestedMode.ONLY_IN_CLOUD ->
                if (cloudReady) Route(RequestedMode.ONLY_IN_CLOUD) else Route(mode = null, note = cloudBlocked)
        }
    }
}

private const val NO_DEVICE = "on-device model not available here"

/**
 * A call's error, reduced to a short line: the message (or the throwable's string form when it has
 * none) without a leading [tag], capped in length.
 */
internal fun shortError(e: Throwable): String =
    (e.message ?: e.toString())
        .replace(LEADING_TAG, "").take(ERROR_NOTE_MAX)

/** A leading "[...]" tag on an error message. */
private val LEADING_TAG = Regex("""^\s*\[[^\]]*]\s*""")

/**
 * Notes are cut to 140 characters after one leading tag is stripped: "[net] timeout" becomes
 * "timeout", while "[a][b] x" keeps "[b] x".
 */
private const val ERROR_NOTE_MAX = 140

/** The model label for on-device replies; the on-device path has no model id in config. */
const val ON_DEVICE_MODEL_LABEL = "gemini-nano"
