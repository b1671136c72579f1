/*
 * Outcome of gating a suggestion: a pass flag and the draft facts it dropped.
 */
package app.lowercase.shared

data class GateResult(val ok: Boolean, val missing: List<Fact>)
