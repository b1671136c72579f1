/*
 * Maps stored proposal-state id strings to enum values, returning null for unknown or null ids.
 */
package app.lowercase.data

/** Proposal lifecycle. */
enum class ProposalStatus(val id: String) {
    PROPOSED("proposed"),
    ACCEPTED("accepted"),
    DECLINED("declined");

    companion object {
        fun of(id: String?): ProposalStatus? = entries.firstOrNull { it.id == id }
    }
}
