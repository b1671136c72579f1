package app.lowercase.shared

/** One of the two seats, with a stable string id. */
enum class Seat(val id: String) {
    A("a"),
    B("b");

    /**
     * A and B swap, so other.other is always the seat itself.
     */
    val other: Seat
        get() = if (this == A) B else A

    companion object {
        /**
         * An unknown id gives null rather than throwing.
         */
        fun of(id: String?): Seat? = entries.find { it.id == id }
    }
}
