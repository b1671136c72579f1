/*
 * Assigns a Seat as owner for a single date string.
 */
package app.lowercase.shared

data class Override(val date: String, val owner: Seat)
