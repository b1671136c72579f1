package app.lowercase.data

import app.lowercase.ai.SeatNames
import app.lowercase.shared.Custody
import app.lowercase.shared.Seat
import app.lowercase.shared.SplitPct

/**
 * A family with its two seats, members, children, split and custody.
 * [kidNames] is derived from children[].name rather than stored separately.
 *
 * [expiresAtMillis]/[chainHead] are null when the field isn't present.
 */
data class Family(
    val id: String,
    val seats: Seats,
    val memberUids: List<String>,
    val names: SeatNames,
    val children: List<Child>,
    val split: SplitPct,
    val custody: Custody?,
    val demo: Boolean,
    val expiresAtMillis: Long?,
    val chainHead: ChainHead?,
) {
    /** Which seat the given auth uid holds on this family; null if neither. */
    fun seatOf(uid: String): Seat? = when (uid) {
        // If both seats hold the same uid, A wins because it is checked first.
        seats.a -> Seat.A
        seats.b -> Seat.B
        else -> null
    }

    /**
     * Recomputed on each read, so it follows children's order and keeps duplicate names.
     */
    val kidNames: List<String> get() = children.map { it.name }

    /** This demo family's second seat is the bot. */
    val botSeated: Boolean get() = demo && seats.b == BOT_UID
}
