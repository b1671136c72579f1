package app.lowercase.ai

import android.graphics.Bitmap
import app.lowercase.config.ConfigKey

/** The parameters of one AI call. */
data class CallSpec(
    val feature: FeatureId,
    val modeKey: ConfigKey,
    val modelKey: ConfigKey,
    val system: String,
    val output: StructuredOutput? = null,
    val image: Bitmap? = null,
    /** Output token ceiling. Defaults to 1024 with structured output and 512 without. */
    val maxOutputTokens: Int = if (output != null) 1024 else 512,
    val uploadDescription: String,
    val label: String? = null,
)
