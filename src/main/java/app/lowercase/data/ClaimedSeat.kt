package app.lowercase.data

import app.lowercase.shared.Seat

/**
 * A seat the caller has just claimed in a family.
 */
data class ClaimedSeat(val fid: String, val seat: Seat)
