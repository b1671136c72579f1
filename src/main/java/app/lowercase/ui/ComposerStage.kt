/*
 * Names the four composer stages that ComposerState uses to gate sending.
 */
package app.lowercase.ui

enum class ComposerStage { IDLE, SUGGESTING, CHECKING_SEND, CONFIRMING }
