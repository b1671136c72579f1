package app.lowercase.data

/**
 * the tip of a child's ledger.
 * [hash] is that entry's hash, [seq] its position.
 */
data class ChainHead(
    val seq: Long,
    val hash: String
)
