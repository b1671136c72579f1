/*
 * Checks a hash chain over a conversation's messages, reporting how far it holds and where it
 * first breaks. Only messages carrying integrity data take part, ordered by seq; the rest are
 * counted as pending. Each link's hash is recomputed from the previous link's hash and the
 * message's canonical form.
 */
package app.lowercase.data

import app.lowercase.shared.canonicalMessage
import app.lowercase.shared.chainHash

/** Walk the conversation oldest→newest, recomputing and comparing the chain. */
fun verifyChain(messages: List<Message>): ChainCheck {
    val signed = messages
        .filter { it.integrity != null }
        .sortedBy { it.integrity!!.seq }
    val pending = messages.size - signed.size
    // Genesis value that the first link's prevHash must equal.
    var expectedPrev = "0000000000000000000000000000000000000000000000000000000000000000"
    for ((index, message) in signed.withIndex()) {
        val integrity = message.integrity!!
        // A message without a creation time cannot be recomputed, so recomputed stays null and
        // that link fails.
        val recomputed = message.createdAtMillis?.let {
            chainHash(
                expectedPrev,
                canonicalMessage(message.authorSeat, message.kind.id, message.text, message.refId, it),
            )
        }
        // seq must run 1, 2, 3 with no gaps. With seqs 1, 2, 4, the third link fails, giving
        // checked 2 and brokenAt 4.
        val ok = integrity.seq == (index + 1).toLong() &&
            integrity.prevHash == expectedPrev &&
            recomputed != null &&
            integrity.hash == recomputed
        if (!ok) {
            // checked counts the links accepted before this one. head is the last good hash.
            return ChainCheck(
                ok = false, checked = index,
                brokenAt = integrity.seq,
                pending = pending, head = expectedPrev,
            )
        }
        expectedPrev = integrity.hash
    }
    return ChainCheck(
        ok = true, checked = signed.size,
        brokenAt = null, pending = pending, head = expectedPrev,
    )
}
