package app.lowercase.ai

/**
 * Which structured output shape to request.
 */
enum class StructuredOutput { TONE, QUICK_TONE, FACTS, RECEIPT }
