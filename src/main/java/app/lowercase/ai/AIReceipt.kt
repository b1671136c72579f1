/*
 * Immutable value holding a feature, requested mode, source, latency, model, note and optional
 * token usage.
 */
package app.lowercase.ai

data class AIReceipt(
    val id: String,
    val feature: FeatureId,
    val requestedMode: RequestedMode,
    val source: Source,
    val latencyMs: Long,
    val model: String,
    val leftDevice: String?,
    val note: String?,
    val usage: TokenUsage?,
    val at: Long,
)
