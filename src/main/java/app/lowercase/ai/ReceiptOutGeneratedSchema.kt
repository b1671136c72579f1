/*
 * Describes ReceiptOut as a Firebase AI JSON schema of five named properties, carrying the same
 * descriptions, nullability and category values as the @Guide annotations and doc comments on
 * ReceiptOut, and ties the schema to ReceiptOut::class. A field, description or enum value changed
 * on ReceiptOut needs the same change here.
 */
package app.lowercase.ai

import com.google.firebase.ai.type.JsonSchema

fun ReceiptOut.Companion.firebaseAISchema(): JsonSchema<ReceiptOut> =
    JsonSchema.obj(
        mapOf(
            "amount" to JsonSchema.numDouble(
                nullable = true,
                description = "total in currency units, e.g. 43.2",
                title = "amount",
            ),
            "currency" to JsonSchema.string(
                description = "ISO 4217 code, e.g. USD",
                nullable = false,
                title = "currency",
            ),
            "merchant" to JsonSchema.string(
                nullable = true,
                description = "store or provider name",
                title = "merchant",
            ),
            "date" to JsonSchema.string(
                nullable = true,
                description = "YYYY-MM-DD",
                title = "date",
            ),
            "category" to JsonSchema.enumeration(
                values = listOf("medical", "school", "activities", "clothing", "food", "childcare", "other"),
                description = "expense category",
                nullable = false,
                title = "category",
            ),
        ),
        ReceiptOut::class,
        description = "A child-related expense read from a receipt photo.",
        nullable = false,
    )
