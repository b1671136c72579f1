package app.lowercase.shared

/** How shared costs split: whole percents for seat a and seat b. */
data class SplitPct(val a: Int, val b: Int) {
    operator fun get(seat: Seat): Int = if (seat == Seat.A) a else b
}
