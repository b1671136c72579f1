/*
 * Anything with start and end positions, such as a Match.
 */
package app.lowercase.shared

interface Range {
    val start: Int
    val end: Int
}
