package app.lowercase.shared

data class LocatedSpan(val text: String, val kind: SpanKind, val why: String, val start: Int, val end: Int)
