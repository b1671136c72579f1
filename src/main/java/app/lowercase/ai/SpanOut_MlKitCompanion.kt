/*
 * Mirrors SpanOut as an ML Kit Generable class with the same three fields and kind values.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.annotations.Generable
import com.google.mlkit.genai.schema.annotations.Guide

@Generable
data class SpanOut_MlKitCompanion(
    @Guide(description = "exact words from the message") val text: String,
    @Guide(enumValues = ["blame", "absolute", "sarcasm", "insult", "old_grievance", "threat", "shouting"]) val kind: String,
    @Guide(description = "one short reason") val why: String,
) {
    /**
     * Copies each field unchanged; kind is not checked against the enum list here.
     */
    fun toSdk(): SpanOut = SpanOut(
        text = text,
        kind = kind,
        why = why,
    )
}
