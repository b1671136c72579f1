/*
 * Message kinds keyed by a stored string id; of maps unknown or null ids to null.
 */
package app.lowercase.data

enum class MessageKind(val id: String) {
    TEXT("text"), SWAP("swap"), EXPENSE("expense"), SYSTEM("system");
    companion object { fun of(id: String?) = entries.firstOrNull { it.id == id } }
}
