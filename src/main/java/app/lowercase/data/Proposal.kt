/*
 * Holds one proposal read from storage, with decision seat and timestamps null whenever the
 * document lacks them.
 */
package app.lowercase.data

import app.lowercase.ai.ProposalType
import app.lowercase.shared.Seat

data class Proposal(
    val id: String,
    val type: ProposalType,
    val proposedBy: Seat,
    val payload: Map<String, String>,
    val status: ProposalStatus,
    val decidedBy: Seat?,
    val createdAtMillis: Long?,
    val decidedAtMillis: Long?,
)
