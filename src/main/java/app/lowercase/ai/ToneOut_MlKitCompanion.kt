/*
 * A @Generable copy of ToneOut for ML Kit guided generation; toSdk turns a filled instance into
 * ToneOut.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.annotations.Generable
import com.google.mlkit.genai.schema.annotations.Guide

@Generable
data class ToneOut_MlKitCompanion(
    @Guide(description = "calm, tense, hostile or threat", enumValues = ["calm", "tense", "hostile", "threat"])
    val level: String,
    val spans: List<SpanOut_MlKitCompanion>,
    @Guide(description = "calmer rewrite keeping every date, time, amount, place and name; empty for threats")
    val suggestion: String,
) {
    /**
     * Copies level and suggestion unchanged and converts each span in order.
     */
    fun toSdk(): ToneOut = ToneOut(
        level = level,
        spans = spans.map { it.toSdk() },
        suggestion = suggestion,
    )
}
