/*
 * Describes the ToneOut reply as a Firebase AI JSON schema for a model to fill. Its enum values
 * and descriptions repeat the @Guide texts on ToneOut, so a change to one needs the same change in
 * the other.
 */
package app.lowercase.ai

import com.google.firebase.ai.type.JsonSchema

/**
 * Defined on ToneOut's companion, so it is called as ToneOut.firebaseAISchema(). Every property is
 * non-nullable. Each span is an object mapped to SpanOut, holding the exact text, one of seven
 * kinds and a short reason.
 */
fun ToneOut.Companion.firebaseAISchema(): JsonSchema<ToneOut> = JsonSchema.obj(
    mapOf(
        "level" to JsonSchema.enumeration(listOf("calm", "tense", "hostile", "threat"), "calm, tense, hostile or threat", nullable = false, title = "level"),
        "spans" to JsonSchema.array(
            JsonSchema.obj(
                mapOf(
                    "text" to JsonSchema.string("exact words from the message", nullable = false, title = "text"),
                    "kind" to JsonSchema.enumeration(listOf("blame", "absolute", "sarcasm", "insult", "old_grievance", "threat", "shouting"), "what makes it hot", nullable = false, title = "kind"),
                    "why" to JsonSchema.string("one short reason", nullable = false, title = "why"),
                ),
                SpanOut::class,
                description = "One phrase that raises the heat.",
                nullable = false,
            ),
            "phrases from the message that raise the heat",
            nullable = false,
            title = "spans",
        ),
        "suggestion" to JsonSchema.string("calmer rewrite keeping every date, time, amount, place and name; empty for threats", nullable = false, title = "suggestion"),
    ),
    ToneOut::class,
    description = "Tone review of a message a separated parent is about to send.",
    nullable = false,
)
