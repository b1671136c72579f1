package app.lowercase.shared

/**
 * Offsets are treated as a half-open range [start, end) by the overlap test in ruleTone.
 */
data class LocatedSpan(
    val text: String,
    val kind: SpanKind,
    /** Plain-language reason for the finding. */
    val why: String,
    override val start: Int,
    override val end: Int,
) : Range

/** Deterministic findings. */
data class RuleTone(
    val level: ToneLevel,
    val spans: List<LocatedSpan>,
)

/** A highlighted span in the draft. */
data class ToneSpan(
    /** The exact text as typed. */
    val text: String,
    val kind: SpanKind,
    /** Plain-language label for the highlight + explanation line. */
    val why: String,
)
