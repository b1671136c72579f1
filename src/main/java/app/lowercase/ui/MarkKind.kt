package app.lowercase.ui

/** What a mark says about a range. */
enum class MarkKind { HEAT, THREAT, FACT }
