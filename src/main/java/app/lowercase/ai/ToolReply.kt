package app.lowercase.ai

/** What a model returns after you give it tools: plain text, a tool call, or both. */
data class ToolReply(val text: String, val calls: List<ToolCall>)
