package app.lowercase.shared

/** Grouped, UI-facing view of a turn. */
data class FactsView(
    val asks: List<String>,
    val deadlines: List<String>,
    val amounts: List<String>,
    val hostility: Hostility,
    val threat: Boolean,
)
