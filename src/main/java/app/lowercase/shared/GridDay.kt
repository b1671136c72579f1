/*
 * Holds a date string, the Seat that owns it, and a handoff flag.
 */
package app.lowercase.shared

data class GridDay(val date: String, val owner: Seat, val handoff: Boolean)
