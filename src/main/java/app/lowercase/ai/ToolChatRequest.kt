package app.lowercase.ai

/**
 * tools lists every declaration the model may call in this chat.
 */
data class ToolChatRequest(
    val modelName: String,
    val system: String,
    val tools: List<ToolDeclaration>,
    /** Ceiling on generated tokens. */
    val maxOutputTokens: Int,
)
