package app.lowercase.ai

import com.google.firebase.ai.type.JsonSchema

/** First stage of the live check: the level and hot phrases only, so highlights come back with a short answer. */
fun QuickToneOut.Companion.firebaseAISchema(): JsonSchema<QuickToneOut> =
  JsonSchema.obj(
    mapOf(
      "level" to JsonSchema.enumeration(
      values = listOf(
      "calm",
      "tense",
      "hostile",
      "threat",
    ),
      description = "calm, tense, hostile or threat",
      nullable = false,
      title = "level",
    ),
      "spans" to JsonSchema.array(
      items = JsonSchema.obj(
      mapOf(
      "text" to JsonSchema.string(
      description = "exact words from the message",
      nullable = false,
      title = "text",
    ),
      "kind" to JsonSchema.enumeration(
      values = listOf(
      "blame",
      "absolute",
      "sarcasm",
      "insult",
      "old_grievance",
      "threat",
      "shouting",
    ),
      description = "what makes it hot",
      nullable = false,
      title = "kind",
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
    ),
      description = "phrases from the message that raise the heat; empty when calm",
      nullable = false,
      title = "spans",
    ),
    ),
    QuickToneOut::class,
    description = "First stage of the live check: the level and hot phrases only, so highlights come back with a short answer.",
    nullable = false,
  )
