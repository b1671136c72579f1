/*
 * Hostility levels with string ids; of gives null when no id matches.
 */
package app.lowercase.shared

enum class Hostility(val id: String) {
    NONE("none"),
    SOME("some"),
    HIGH("high");

    companion object {
        fun of(id: String?): Hostility? = entries.firstOrNull { it.id == id }
    }
}
