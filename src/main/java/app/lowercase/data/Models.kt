package app.lowercase.data

import app.lowercase.ai.ProposalType
import app.lowercase.shared.Override

import com.google.firebase.Timestamp

import java.util.Date

const val BOT_UID = "bot"

/**
 * Wrong-typed values read as null rather than throwing.
 */
internal fun Map<String, Any?>.str(key: String) = this[key] as? String
/**
 * Floating values are truncated toward zero by toLong.
 */
internal fun Map<String, Any?>.long(key: String) = (this[key] as? Number)?.toLong()
internal fun Map<String, Any?>.map(key: String) = @Suppress("UNCHECKED_CAST") (this[key] as? Map<String, Any?>)

/** Epoch millis from a Firestore Timestamp, a Date or a number; null otherwise. */
fun millisOf(value: Any?): Long? = when (value) {
    is Timestamp -> value.seconds * 1000 + value.nanoseconds / 1_000_000
    is Date -> value.time
    is Number -> value.toLong()
    else -> null
}

/**
 * Accepted swap proposals with both `payload.give` and `payload.take` set
 * become two overrides each: `give` goes to the other seat, `take` to the
 * proposer.
 */
fun overridesFrom(proposals: List<Proposal>): List<Override> =
    proposals
        .filter {
            // Proposals with give or take missing or empty yield no overrides.
            it.type == ProposalType.SWAP && it.status == ProposalStatus.ACCEPTED &&
                !it.payload["give"].isNullOrEmpty() && !it.payload["take"].isNullOrEmpty()
        }
        .flatMap {
            // getValue cannot throw here: the filter above guarantees both keys.
            listOf(
                Override(it.payload.getValue("give"), it.proposedBy.other),
                Override(it.payload.getValue("take"), it.proposedBy),
            )
        }
