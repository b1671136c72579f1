package app.lowercase.ai

/** Token accounting for one call. */
data class TokenUsage(val inputTokens: Int, val outputTokens: Int)
