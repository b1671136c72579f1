package app.lowercase.ai

import kotlinx.serialization.Serializable

/**
 * A span as the model returns it. Serializable and exposed through a
 * generated `firebaseAISchema()`.
 */
@Serializable
data class SpanOut(
    @Description("exact words from the message")
    val text: String,
    @Description("what makes it hot")
    @Enumeration(["blame", "absolute", "sarcasm", "insult", "old_grievance", "threat", "shouting"])
    val kind: String,
    @Description("one short reason")
    val why: String,
)
