package app.lowercase.ai

import app.lowercase.shared.Seat

/** The parents' display names by seat. */
data class SeatNames(val a: String, val b: String) {
    operator fun get(seat: Seat): String = if (seat == Seat.A) a else b
}
