package app.lowercase.data

/** The auth uids holding seat a and seat b; "" while a seat is empty, "bot" for a demo's bot. */
data class Seats(val a: String, val b: String)
