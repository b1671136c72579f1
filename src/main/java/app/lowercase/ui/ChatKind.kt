/*
 * Kinds of chat, with two values, HELP and COOLDOWN.
 */
package app.lowercase.ui

enum class ChatKind {
    HELP,
    COOLDOWN,
}
