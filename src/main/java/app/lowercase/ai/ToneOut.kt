package app.lowercase.ai

import com.google.mlkit.genai.schema.annotations.Generable
import com.google.mlkit.genai.schema.annotations.Guide
import kotlinx.serialization.Serializable

/** Tone review of a message a separated parent is about to send. */
@Generable
@Serializable
data class ToneOut(
    @Guide(
        description = "calm, tense, hostile or threat",
        enumValues = ["calm", "tense", "hostile", "threat"],
    )
    val level: String,

    val spans: List<SpanOut>,

    @Guide(description = "calmer rewrite keeping every date, time, amount, place and name; empty for threats")
    val suggestion: String,
)
