package app.lowercase.shared

/** How the week splits between the parents. */
data class Custody(
    val pattern: CustodyPattern, val anchor: String, val first: Seat, val handoffTime: String,
)
