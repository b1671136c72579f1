package app.lowercase.ui

import app.lowercase.ai.SeatNames
import app.lowercase.shared.Seat
import app.lowercase.shared.SplitPct

/** Everything one conversation needs, gathered once for one signed-in seat. [names] is the per-seat
 *  map that names the bubbles. */
data class ThreadData(
    val names: SeatNames,
    val mySeat: Seat?,
    val rows: List<MessageRow>,
    val split: SplitPct,
    val kidNames: List<String>,
    val lastTheirs: String?,
) {
    /** Who the other party's bubbles are named after; falls back to seat A's name. */
    val otherName: String? get() = mySeat?.let { names[it.other] } ?: names.a
}
