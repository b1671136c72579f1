/*
 * Groups check and assist thinking settings with a timeout in milliseconds.
 */
package app.lowercase.ai

data class CloudTuning(
    val checkThinking: String,
    val assistThinking: String,
    val timeoutMs: Long,
)
