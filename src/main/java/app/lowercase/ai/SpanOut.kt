package app.lowercase.ai

import com.google.mlkit.genai.schema.annotations.Guide
import kotlinx.serialization.Serializable

/**
 * A span as the model returns it. Serializable and exposed through a
 * generated `firebaseAISchema()`.
 */
@Serializable
data class SpanOut(
    @Guide(description = "exact words from the message")
    val text: String,
    @Guide(
        description = "what makes it hot",
        enumValues = ["blame", "absolute", "sarcasm", "insult", "old_grievance", "threat", "shouting"],
    )
    val kind: String,
    @Guide(description = "one short reason")
    val why: String,
)
