package app.lowercase.data

/** Who read a receipt (or whether it was read at all). */
enum class ExtractedBy(val id: String) {
    ON_DEVICE("ON_DEVICE"),
    IN_CLOUD("IN_CLOUD"),
    MANUAL("MANUAL");

    companion object {
        /**
         * Unknown, null or differently cased ids give null, not a default.
         */
        fun of(id: String?): ExtractedBy? = entries.firstOrNull { it.id == id }
    }
}
