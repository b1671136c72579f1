package app.lowercase.ui

/** One highlighted range of text, from [start] to [end], and the kind of mark it is. */
data class Mark(val start: Int, val end: Int, val kind: MarkKind)
