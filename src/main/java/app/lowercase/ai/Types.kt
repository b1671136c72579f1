package app.lowercase.ai

import app.lowercase.shared.Fact
import app.lowercase.shared.GateResult

/**
 * Rewraps new data keeping source, latency, model and leftDevice; note carries over unless passed.
 */
fun <T, R> AIResult<T>.withData(data: R?, note: String? = this.note) = AIResult(data, source, latencyMs, model, leftDevice, note)

/** Pure Gate assembly from the outcome of the fact completeness check and any missing facts. */
fun gateOf(ok: Boolean, missing: List<Fact> = emptyList()) = GateResult(ok, missing)
