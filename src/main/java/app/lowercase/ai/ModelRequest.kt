package app.lowercase.ai

import android.graphics.Bitmap

/** One thing the model is asked: who answers, which rules, what input, how big an answer. */
data class ModelRequest(
  val feature: FeatureId,
  val mode: RequestedMode,
  val modelName: String,
  val system: String,
  val prompt: String,
  val output: StructuredOutput?,
  val image: Bitmap? = null,
  val maxOutputTokens: Int,
)
