package app.lowercase.ai

import kotlinx.serialization.Serializable

/** First stage of the live check: the level and hot phrases only, so highlights come back with a short answer. */
@Serializable
data class QuickToneOut(
  /** calm, tense, hostile or threat */
  val level: String,
  /** phrases from the message that raise the heat; empty when calm */
  val spans: List<SpanOut>,
)
