package app.lowercase.ui

import app.lowercase.ai.DeviceStatus
import app.lowercase.ai.ProposalType
import app.lowercase.ai.Source
import app.lowercase.ai.WarmState
import app.lowercase.data.Proposal
import app.lowercase.data.ProposalStatus

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.util.Locale

/** Tone a request’s provenance reads in. */
fun toneOf(source: Source): ChipTone = when (source) {
    Source.ON_DEVICE -> ChipTone.ON_DEVICE
    Source.IN_CLOUD -> ChipTone.IN_CLOUD
    Source.RULES -> ChipTone.RULES
}

/**
 * Null, zero or negative reads as untimed, so callers drop the suffix. Under a second shows whole
 * milliseconds. Otherwise it shows one decimal: 1234 gives "1.2 s". Locale.US keeps the decimal
 * mark a dot on every device.
 */
fun latencyText(ms: Long?): String = when {
    ms == null || ms <= 0L -> ""
    ms < 1_000L -> "$ms ms"
    else -> String.format(Locale.US, "%.1f s", ms / 1000.0)
}

/**
 * The provenance-chip label: where an AI step ran, the model that ran it (for in-cloud steps), and how long it took
 * (when timed). Pure. An empty or `"none"` model falls back to the bare location label.
 */
fun aiChipLabel(source: Source, latencyMs: Long?, model: String?): String {
    val base = when (source) {
        Source.ON_DEVICE -> "on this device"
        Source.IN_CLOUD -> "cloud"
        Source.RULES -> "rules only"
    }
    // The model is named only for in-cloud steps: IN_CLOUD, model "m", 850 ms gives "cloud · m ·
    // 850 ms".
    val withModel = if (source == Source.IN_CLOUD && !model.isNullOrEmpty() && model != "none") "$base · $model" else base
    val timed = latencyText(latencyMs)
    return if (timed.isEmpty()) withModel else "$withModel · $timed"
}

/**
 * The device-truth chip. `status == null` means "not computed yet": until it arrives the chip reads neutrally rather
 * than inventing a verdict. Pure, so it unit-tests without a composition.
 */
fun deviceChip(status: DeviceStatus?, warm: WarmState): ChipSpec = when (status) {
    null -> ChipSpec("checking device…", null)
    // An installed model that is still warming reads as pending, not as ready on this device.
    DeviceStatus.AVAILABLE -> if (warm == WarmState.WARMING) {
        ChipSpec("warming up Gemini Nano", ChipTone.PENDING)
    } else {
        ChipSpec("Gemini Nano on this device", ChipTone.ON_DEVICE)
    }
    DeviceStatus.DOWNLOADABLE -> ChipSpec("Gemini Nano can be downloaded", ChipTone.PENDING)
    DeviceStatus.DOWNLOADING -> ChipSpec("downloading Gemini Nano", ChipTone.PENDING)
    DeviceStatus.UNAVAILABLE, DeviceStatus.UNSUPPORTED ->
        ChipSpec("no on-device model: checks run in the cloud on send", ChipTone.IN_CLOUD)
}

/**
 * Whether the on-device model is ready to run a task, not merely installed: an `UNAVAILABLE` warm state or a
 * not-yet-probed `null` status both count as not ready.
 */
fun deviceReady(status: DeviceStatus?, warm: WarmState): Boolean = status == DeviceStatus.AVAILABLE && warm != WarmState.UNAVAILABLE

/** Empty cells before the first day of the month in a Monday-first grid. */
fun leadingBlanks(firstOfMonth: String): Int = LocalDate.parse(firstOfMonth).dayOfWeek.value - 1

/** The days named by swap proposals still awaiting an answer. */
fun pendingSwapDays(proposals: List<Proposal>): Set<String> =
    proposals
        .filter { it.type == ProposalType.SWAP && it.status == ProposalStatus.PROPOSED }
        .flatMap { listOfNotNull(it.payload["give"], it.payload["take"]) }
        .toSet()

/** Accepted event proposals that carry a date, grouped by that date. */
fun acceptedEvents(proposals: List<Proposal>): Map<String, List<Proposal>> =
    proposals
        .filter { it.type == ProposalType.EVENT && it.status == ProposalStatus.ACCEPTED && !it.payload["date"].isNullOrEmpty() }
        .groupBy { it.payload.getValue("date") }

/** Parses a typed amount (optional leading "$", thousands commas) into cents; null when blank, unparseable or out of range. */
fun parseAmountCents(input: String): Long? {
    // Only one leading "$" is stripped; commas are dropped wherever they sit, so "$1,234.50"
    // becomes "1234.50".
    val cleaned = input.trim().removePrefix("\$").replace(",", "").trim()
    if (cleaned.isEmpty()) return null
    val value = cleaned.toBigDecimalOrNull() ?: return null
    // Rounds half up to whole cents before shifting: "12.345" gives 12.35, then 1235.
    val cents = value.setScale(2, RoundingMode.HALF_UP).movePointRight(2)
    // Accepts 1 cent through 9,999,999 cents (99,999.99); zero, negatives and larger amounts give
    // null.
    return if (cents >= BigDecimal.ONE && cents < BigDecimal(10000000)) cents.toLong() else null
}
