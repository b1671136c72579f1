/*
 * Builds the Firebase AI JSON schema for SpanOut, repeating the field names, descriptions and kind
 * values from SpanOut's Guide annotations.
 */
package app.lowercase.ai

import com.google.firebase.ai.type.JsonSchema

/**
 * Each field is non-nullable, and the values are written out literally, so any change to SpanOut's
 * annotations needs a matching edit here.
 */
public fun SpanOut.Companion.firebaseAISchema(): JsonSchema<SpanOut> = JsonSchema.obj(
  mapOf(
    "text" to JsonSchema.string(
      description = "exact words from the message",
      nullable = false,
      title = "text",
    ),
    "kind" to JsonSchema.enumeration(
      values = listOf("blame", "absolute", "sarcasm", "insult", "old_grievance", "threat", "shouting"),
      title = "kind",
      description = "what makes it hot",
      nullable = false,
    ),
    "why" to JsonSchema.string(
      description = "one short reason",
      nullable = false,
      title = "why",
    ),
  ),
  SpanOut::class,
  description = "One phrase that raises the heat.",
  nullable = false,
)
