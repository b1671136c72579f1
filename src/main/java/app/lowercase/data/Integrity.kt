package app.lowercase.data

/**
 * Tamper-evidence: every event records its sequence number `seq`, its own
 * `hash`, and the `prevHash` of the event before it.
 */
data class Integrity(val seq: Long, val hash: String, val prevHash: String)
