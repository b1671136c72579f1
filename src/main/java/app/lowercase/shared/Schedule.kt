package app.lowercase.shared

import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Who has the children, and when.
 *
 * A pattern is a fixed 14-day cycle resolved from one anchoring Monday, so
 * "whose week is next week" is always answerable without asking anyone.
 */

/** Whole days since 1970-01-01 for a calendar date; null if not a real date. */
private fun utcDay(year: Int, month: Int, day: Int): Long? =
    try {
        // LocalDate.of throws for impossible dates such as 2023-02-30 or month 13; that becomes
        // null here.
        LocalDate.of(year, month, day).toEpochDay()
    } catch (e: DateTimeException) {
        null
    }

private val ISO_DATE = Regex("""([0-9]{4})-([0-9]{2})-([0-9]{2})""")

private fun parseDate(date: String): Long {
    val m = ISO_DATE.matchEntire(date)
    // The regex only proves the shape; utcDay still rejects impossible dates, so both failures
    // reach the same require.
    val day = m?.let { utcDay(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }
    require(day != null) { "not a YYYY-MM-DD date: $date" }
    return day
}

private fun formatDate(day: Long): String = LocalDate.ofEpochDay(day).toString()

/**
 * Week-on/week-off, two-two-three, and every-other-weekend as fixed 14-day
 * cycles: each day is a char, 'F' = first has the children. Index = days since
 * the anchoring Monday, mod 14.
 */
private val CYCLE: Map<CustodyPattern, String> = mapOf(
    CustodyPattern.TWO_TWO_THREE to "FFOOFFFOOFFOOO",
    CustodyPattern.ALT_WEEK to "FFFFFFFOOOOOOO",
    CustodyPattern.EOW to "FFFFFFFFFFFFOO",
)

private fun patternOwner(c: Custody): (Long) -> Seat {
    val cycle = CYCLE.getValue(c.pattern)
    val anchor = parseDate(c.anchor)
    // The cycle strings start on a Monday, so an anchor on any other day is refused.
    require(LocalDate.ofEpochDay(anchor).dayOfWeek == DayOfWeek.MONDAY) {
        "custody anchor must be a Monday: ${c.anchor}"
    }
    return { day ->
        val phase = ((day - anchor) % 14L + 14L) % 14L
        if (cycle[phase.toInt()] == 'F') c.first else c.first.other
    }
}

/** An override wins wherever it lands. */
private fun overrideMap(overrides: List<Override>): Map<String, Seat> =
    overrides.associate { it.date to it.owner }

/** effective owner on: override beats pattern. */
fun ownerOn(date: String, c: Custody, overrides: List<Override> = emptyList()): Seat {
    val day = parseDate(date)
    val owner = patternOwner(c)
    // Overrides are keyed by the date string as given; with duplicate dates the last one wins.
    val swapped = overrideMap(overrides)
    return swapped[date] ?: owner(day)
}

/**
 * A whole month for the calendar view: each day carries the effective owner
 * and whether that day is a handover. Days come back in date order; the first
 * day is compared with the last day of the previous month.
 */
fun monthGrid(year: Int, month1to12: Int, c: Custody, overrides: List<Override> = emptyList()): List<GridDay> {
    require(month1to12 in 1..12) { "month must be 1..12: $month1to12" }
    val start = utcDay(year, month1to12, 1) ?: throw IllegalArgumentException("not a valid year: $year")
    val owner = patternOwner(c)
    val swapped = overrideMap(overrides)
    // Override dates only match here if written exactly as YYYY-MM-DD.
    val ownerOf: (Long) -> Seat = { day -> swapped[formatDate(day)] ?: owner(day) }
    // First day of the next month = exclusive end.
    val endDay = (if (month1to12 == 12) utcDay(year + 1, 1, 1) else utcDay(year, month1to12 + 1, 1))!!

    // Seeding with the day before the month lets the 1st show a handover when ownership changed
    // overnight.
    var prev = ownerOf(start - 1)
    val days = ArrayList<GridDay>()
    var day = start
    while (day < endDay) {
        val cur = ownerOf(day)
        days.add(GridDay(date = formatDate(day), owner = cur, handoff = cur != prev))
        prev = cur
        day += 1
    }
    return days
}
