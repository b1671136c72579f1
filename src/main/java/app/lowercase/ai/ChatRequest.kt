/*
 * Pairs earlier ChatTurn history with a new message, system text and output token cap.
 */
package app.lowercase.ai

data class ChatRequest(
    val modelName: String,
    val system: String,
    val history: List<ChatTurn>,
    val message: String,
    val maxOutputTokens: Int,
)
