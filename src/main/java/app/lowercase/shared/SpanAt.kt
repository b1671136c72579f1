package app.lowercase.shared

/** A located span as a [Range], so overlapping spans can be resolved by pickEarliestLongest. */
data class SpanAt(val span: LocatedSpan) : Range by span
