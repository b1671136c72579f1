package app.lowercase.ai

import com.google.mlkit.genai.schema.annotations.Generable
import com.google.mlkit.genai.schema.annotations.Guide
import kotlinx.serialization.Serializable

/** A child-related expense read from a receipt photo. */
@Serializable
@Generable
data class ReceiptOut(
    @Guide(description = "total in currency units, e.g. 43.2") val amount: Double?,
    @Guide(description = "ISO 4217 code, e.g. USD") val currency: String,
    /** store or provider name */
    val merchant: String?,
    @Guide(description = "YYYY-MM-DD") val date: String?,
    /** expense category */
    @Guide(enumValues = [
        "medical", "school", "activities", "clothing",
        "food", "childcare", "other",
    ])
    val category: String,
)
