package app.lowercase.ui

import app.lowercase.ai.SeatNames
import app.lowercase.data.Expense
import app.lowercase.shared.Balance
import app.lowercase.shared.Seat
import app.lowercase.shared.SplitPct

/** Everything the expenses screen renders, as one immutable value. */
data class ExpensesUi(
    val names: SeatNames,
    val mySeat: Seat?,
    val split: SplitPct,
    val balance: Balance?,
    val rows: List<Expense>,
)
