/*
 * Bundles an overall ToneLevel with its tone spans and a suggestion string.
 */
package app.lowercase.shared

data class ToneResult(
  val level: ToneLevel,
  val spans: List<ToneSpan>,
  val suggestion: String,
)
