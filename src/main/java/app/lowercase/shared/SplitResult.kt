/*
 * Carries splitExpense's answer: the seat that did not pay, and the whole cents it owes, rounded
 * half-up.
 */
package app.lowercase.shared

data class SplitResult(val owedBy: Seat, val owedCents: Long)
