package app.lowercase.shared

/** One ledger item, reduced to what balancing needs. */
data class BalanceItem(val paidBy: Seat, val amountCents: Long, val status: ExpenseStatus)
