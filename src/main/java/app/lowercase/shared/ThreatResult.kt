/*
 * Holds one threat verdict and the phrase texts that produced it.
 */
package app.lowercase.shared

/**
 * detectThreat sets threat to true exactly when matches is non-empty.
 */
data class ThreatResult(
  val threat: Boolean,
  val matches: List<String>,
)
