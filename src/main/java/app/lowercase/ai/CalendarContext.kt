package app.lowercase.ai

import app.lowercase.shared.Custody
import app.lowercase.shared.Override
import app.lowercase.shared.Seat

/** The calendar context the model answers from. */
data class CalendarContext(
    val custody: Custody,
    val overrides: List<Override>,
    val today: String,
    val me: Seat,
    val names: SeatNames,
    val kidNames: List<String>,
)
