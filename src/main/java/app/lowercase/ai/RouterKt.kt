package app.lowercase.ai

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
