/*
 * Holds one chat entry: author seat and uid, kind, text, optional refId, creation millis, assist,
 * checkedBy and optional Integrity.
 */
package app.lowercase.data

import app.lowercase.shared.Seat

data class Message(
    val id: String,
    val authorSeat: Seat,
    val authorUid: String,
    val kind: MessageKind,
    val text: String,
    val refId: String?,
    /** Millis since epoch. */
    val createdAtMillis: Long?,
    val assist: Assist,
    val checkedBy: CheckedBy,
    val integrity: Integrity?,
)
