/*
 * Immutable value holding one month's calendar state, with structural equality and copy from being
 * a data class.
 */
package app.lowercase.ui

import app.lowercase.ai.SeatNames
import app.lowercase.data.Proposal
import app.lowercase.shared.GridDay
import app.lowercase.shared.Seat
import java.time.YearMonth

/**
 * Only mySeat and blocked are nullable, so readers must handle their absence.
 */
data class CalendarUi(
  val month: YearMonth,
  val days: List<GridDay>,
  val lead: Int,
  val names: SeatNames,
  val mySeat: Seat?,
  val handoffTime: String,
  val pending: Set<String>,
  val events: Map<String, List<Proposal>>,
  val today: String,
  val blocked: String?,
)
