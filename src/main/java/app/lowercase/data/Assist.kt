package app.lowercase.data

/**
 * How much AI help a line got.
 * ids are the stored strings - never rename.
 */
enum class Assist(val id: String) {
    NONE("none"),
    ACCEPTED("accepted"),
    EDITED("edited");

    companion object {
        /**
         * Null for a null or unknown id; callers pick the fallback.
         */
        fun of(id: String?): Assist? = entries.find { it.id == id }
    }
}
