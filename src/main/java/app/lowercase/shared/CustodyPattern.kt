package app.lowercase.shared

/** The custody patterns the protocol understands. */
enum class CustodyPattern(val id: String) {
    TWO_TWO_THREE("2-2-3"), ALT_WEEK("alt-week"), EOW("eow");

    /**
     * Yields null for a null or unknown id; matching is case-sensitive.
     */
    companion object { fun of(id: String?) = entries.find { it.id == id } }
}
