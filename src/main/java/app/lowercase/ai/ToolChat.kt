package app.lowercase.ai

/** A tool-calling chat session: [send] a message, then answer the model's tool calls with [respond]. */
interface ToolChat {
    suspend fun send(text: String): ToolReply
    /**
     * Answers the tool calls from the previous reply, so send must run first.
     */
    suspend fun respond(results: List<ToolResult>): ToolReply
}
