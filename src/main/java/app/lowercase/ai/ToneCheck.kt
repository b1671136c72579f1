package app.lowercase.ai

import app.lowercase.shared.GateResult
import app.lowercase.shared.LocatedSpan
import app.lowercase.shared.ToneLevel
import app.lowercase.shared.ToneSpan

/**
 * One check.
 */
data class ToneCheck(
    val level: ToneLevel,
    val spans: List<ToneSpan>,
    val suggestion: String,
    val located: List<LocatedSpan>,
    val gate: GateResult,
)
