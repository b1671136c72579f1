/*
 * Receipt reading: optional amount, merchant and date, plus currency and category.
 */
package app.lowercase.shared

data class ReceiptResult(
    val amount: Double?,
    val currency: String,
    val merchant: String?,
    val date: String?,
    val category: ExpenseCategory,
)
