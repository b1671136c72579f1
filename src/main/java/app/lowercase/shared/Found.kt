/*
 * Pairs an extracted fact with its start and end offsets as a Range.
 */
package app.lowercase.shared

internal class Found(
    override val start: Int,
    override val end: Int,
    val fact: Fact,
) : Range
