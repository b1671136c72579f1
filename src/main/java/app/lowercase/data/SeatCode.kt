package app.lowercase.data

/** Seat-code rules and pasted-link parsing. */
object SeatCode {
    const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789" // no 0/O/1/I
    const val LENGTH = 6
    const val WEB_HOST = "seats.example"
    private val LINK =
        Regex("^(?:lowercase://seat/|https://${Regex.escape(WEB_HOST)}/seat/)([^/?#]+)/?(?:[?#].*)?$",
            RegexOption.IGNORE_CASE)

    /**
     * Lenient input: "ab-c 12x9" becomes "ABC2X9". Separators and the excluded 1 are dropped, and
     * anything past six characters is cut off.
     */
    fun normalize(input: String): String =
        input.uppercase().filter { it in ALPHABET }.take(LENGTH)

    fun isValid(code: String): Boolean = code.length == LENGTH && code.all { it in ALPHABET }

    /** The bare code from a pasted link, or null if not a seat link. */
    fun fromLink(uri: String): String? {
        val m = LINK.find(uri.trim()) ?: return null
        // The code is uppercased but not normalized, so separators inside it make the link
        // invalid.
        val code = m.groupValues[1].uppercase()
        return code.takeIf { isValid(it) }
    }
}
