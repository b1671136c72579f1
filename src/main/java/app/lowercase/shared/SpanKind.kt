package app.lowercase.shared

/** What kind of sting a flagged span carries, with a stable string id. */
enum class SpanKind(val id: String) {
    BLAME("blame"),
    ABSOLUTE("absolute"),
    SARCASM("sarcasm"),
    INSULT("insult"),
    OLD_GRIEVANCE("old_grievance"),
    THREAT("threat"),
    SHOUTING("shouting");

    companion object {
        /**
         * Ids are matched exactly, case included; an unknown id gives null.
         */
        fun of(id: String?): SpanKind? = entries.find { it.id == id }
    }
}
