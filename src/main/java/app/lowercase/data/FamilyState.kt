package app.lowercase.data

import app.lowercase.shared.Seat

/** One view of the family for the whole app. */
data class FamilyState(
    val fid: String? = null,
    val uid: String? = null,
    val family: Family? = null,
    val loaded: Boolean = false,
    val messages: List<Message> = emptyList(),
    val proposals: List<Proposal> = emptyList(),
    val expenses: List<Expense> = emptyList(),
) {
    /** My seat, by uid. */
    val mySeat: Seat? get() = uid?.let { family?.seatOf(it) }
}
