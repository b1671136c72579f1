package app.lowercase.data

import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.ExpenseStatus
import app.lowercase.shared.Seat

/**
 * A single expense of a family, paid by one of its seats.
 */
data class Expense(
    val id: String,
    val paidBy: Seat,
    val amountCents: Long,
    val currency: String,
    val merchant: String,
    val date: String,
    val category: ExpenseCategory,
    val status: ExpenseStatus,
    val extractedBy: ExtractedBy,
    val createdAtMillis: Long?,
)
