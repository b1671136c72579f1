package app.lowercase.shared

/** One extracted fact: what was seen, where it came from, and its canonical form. */
data class Fact(val kind: FactKind, val raw: String, val norm: String)
