package app.lowercase.data

/**
 * result of checking a child's ledger.
 * [ok] is true unless some hash didn't match.
 * [checked] is how many entries were hashed, [pending] the ones still
 * offline, [brokenAt] the seq where it first failed (else null).
 * [head] is the final hash of the walked chain.
 */
data class ChainCheck(
    val ok: Boolean,
    val checked: Int,
    val brokenAt: Long?,
    val pending: Int,
    val head: String
)
