/*
 * Pairs an optional owing seat with an amount in cents.
 */
package app.lowercase.shared

data class Balance(val owedBy: Seat?, val cents: Long)
