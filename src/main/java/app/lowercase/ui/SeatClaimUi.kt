package app.lowercase.ui

import app.lowercase.data.SeatCode

/**
 * Immutable screen state, replaced whole through copy on each change. canClaim gates both the
 * claim button and the claim that prefill may start.
 */
data class SeatClaimUi(
    /** False when the install wasn't built with a Firebase project, so the claim can't run. */
    val configured: Boolean,
    /** The names of the values the build is missing; meaningful only when [configured] is false. */
    val missing: List<String>,
    /** The seat code as typed, normalized. */
    val code: String = "",
    /** True while the claim call runs. */
    val busy: Boolean = false,
    /** The last claim error message; null otherwise. */
    val error: String? = null,
    /** Set when this install just took a seat. */
    val claimedFid: String? = null,
    /** Settings' emulator host, copied at open. */
    val emulatorHost: String? = null,
) {
    /** A valid code, a configured build, and no claim mid-flight. */
    val canClaim: Boolean get() = configured && !busy && SeatCode.isValid(code)
}
