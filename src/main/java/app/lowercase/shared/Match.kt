/*
 * Matched text with its start and end positions, usable as a Range.
 */
package app.lowercase.shared

data class Match(val text: String, override val start: Int, override val end: Int) : Range
