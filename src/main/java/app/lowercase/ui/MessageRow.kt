package app.lowercase.ui

import app.lowercase.data.Expense
import app.lowercase.data.Message
import app.lowercase.data.Proposal

/** One message, fully resolved for display. A proposal and an expense have separate slots. */
data class MessageRow(
    val message: Message,
    val mine: Boolean,
    val author: String,
    val shield: Boolean,
    val threat: Boolean,
    val proposal: Proposal?,
    val expense: Expense?,
)
