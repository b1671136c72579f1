package app.lowercase.ai

/** The answer to a calendar ask: zero or more drafted moves plus a plain text answer. */
data class CalendarAnswer(
    val proposals: List<ProposalDraft>,
    val answer: String,
)
