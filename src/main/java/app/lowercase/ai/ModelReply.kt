package app.lowercase.ai

/** A model's answer: its text, where it ran, and its token usage when known. */
data class ModelReply(val text: String, val source: Source, val usage: TokenUsage?)
