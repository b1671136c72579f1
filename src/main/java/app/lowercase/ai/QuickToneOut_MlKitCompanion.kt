/*
 * Mirrors QuickToneOut as an ML Kit Generable type, so guided decoding fills this class; toSdk
 * then copies it into the shared type.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.annotations.Generable
import com.google.mlkit.genai.schema.annotations.Guide

/** ML Kit GenAI Prompt constrained-decoding target for [QuickToneOut]. */
@Generable
data class QuickToneOut_MlKitCompanion(
  @Guide(description = "calm, tense, hostile or threat", enumValues = ["calm", "tense", "hostile", "threat"])
  val level: String,
  val spans: List<SpanOut_MlKitCompanion>,
) {
  /**
   * Converts each span through its own toSdk, keeping list order.
   */
  fun toSdk(): QuickToneOut =
    QuickToneOut(
      level = level,
      spans = spans.map(SpanOut_MlKitCompanion::toSdk),
    )
}
