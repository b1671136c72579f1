/*
 * Holds the same five fields and @Guide hints as ReceiptOut, but without @Serializable, and
 * converts to ReceiptOut through toSdk. Its category values and descriptions must stay in step
 * with ReceiptOut's.
 */
package app.lowercase.ai

import com.google.mlkit.genai.schema.annotations.Generable
import com.google.mlkit.genai.schema.annotations.Guide

// ML Kit schema wrapper for ReceiptOut.
@Generable
data class ReceiptOut_MlKitCompanion(
    @Guide(description = "total in currency units, e.g. 43.2")
    val amount: Double?,
    @Guide(description = "ISO 4217 code, e.g. USD")
    val currency: String,
    val merchant: String?,
    @Guide(description = "YYYY-MM-DD")
    val date: String?,
    @Guide(
        enumValues = [
            "medical",
            "school",
            "activities",
            "clothing",
            "food",
            "childcare",
            "other"
        ]
    )
    val category: String,
) {
    /**
     * Copies each of the five fields by name without any change, so nothing is checked or
     * normalised here.
     */
    fun toSdk(): ReceiptOut = ReceiptOut(
        amount = this.amount,
        currency = this.currency,
        merchant = this.merchant,
        date = this.date,
        category = this.category,
    )
}
