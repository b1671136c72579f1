package app.lowercase.data

import app.lowercase.ai.ProposalDraft
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.ExpenseStatus
import app.lowercase.shared.Seat

/**
 * Builds the maps written to stored documents, as pure functions, validating
 * each field before it is written.
 */
internal object Payloads {
    /** Calendar date (`YYYY-MM-DD`). */
    private val DATE = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")

    /** Wall-clock time (`HH:MM`). */
    private val TIME = Regex("[0-9]{2}:[0-9]{2}")

    /** Length caps on the free-text payload fields. */
    private val PAYLOAD_LIMITS = mapOf("title" to 200, "child" to 100, "note" to 1000)

    /** The payload fields a client may stamp that carry a calendar date. */
    private val PAYLOAD_DATES = setOf("give", "take", "date")

    /** The only payload keys a client may write. */
    private val PAYLOAD_KEYS = PAYLOAD_DATES + PAYLOAD_LIMITS.keys + "time"

    fun message(
        text: String,
        assist: Assist,
        checkedBy: CheckedBy,
        asSeat: Seat,
        myUid: String,
        now: Any,
        asBot: Boolean = false,
        kind: MessageKind = MessageKind.TEXT,
        refId: String? = null,
    ): Map<String, Any> {
        // SYSTEM messages are written by the server only.
        require(kind != MessageKind.SYSTEM) { "system messages are written by the server" }
        // The limit counts UTF-16 chars (String.length), not code points.
        require(text.length <= 4000) { "message too long" }
        // A bot message is only accepted when it is written as seat B.
        require(!asBot || asSeat == Seat.B) { "the bot only holds seat b" }
        return linkedMapOf<String, Any>(
            "authorSeat" to asSeat.id,
            // Bot messages carry a fixed uid.
            "authorUid" to if (asBot) BOT_UID else myUid,
            "kind" to kind.id,
            "text" to text,
            "createdAt" to now,
            "assist" to assist.id,
            "checkedBy" to checkedBy.id,
        ).apply {
            // refId points at another message; null or empty means none.
            if (!refId.isNullOrEmpty()) {
                // The length cap applies only when a non-empty refId is written.
                require(refId.length <= 200) { "refId too long" }
                this["refId"] = refId
            }
        }
    }

    /** Builds the map written to a new proposal document, enforcing limits. */
    fun proposal(
        draft: ProposalDraft,
        asSeat: Seat,
        now: Any,
    ): Map<String, Any> {
        val payload = linkedMapOf<String, String>()
        // The key check runs before the empty-value skip, so an unknown key fails even with an
        // empty value. Empty values are never written.
        draft.payload.forEach { (key, value) ->
            require(key in PAYLOAD_KEYS) { "unknown proposal field: $key" }
            if (value.isEmpty()) return@forEach
            // The else branch only sees keys of PAYLOAD_LIMITS, because dates and "time" are
            // caught above. That keeps getValue from throwing.
            when {
                key in PAYLOAD_DATES -> require(value.matches(DATE)) { "$key must be YYYY-MM-DD" }
                key == "time" -> require(value.matches(TIME)) { "time must be HH:MM" }
                else ->
                    require(value.length <= PAYLOAD_LIMITS.getValue(key)) {
                        "$key too long"
                    }
            }
            payload[key] = value
        }
        // A new proposal always starts as PROPOSED, and decidedBy and decidedAt are left unset.
        return linkedMapOf<String, Any>(
            "type" to draft.type.id,
            "proposedBy" to asSeat.id,
            "payload" to payload,
            "status" to ProposalStatus.PROPOSED.id,
            "createdAt" to now,
        )
    }

    /** The field set that resolves a proposal. */
    fun decision(
        accept: Boolean,
        asSeat: Seat,
        now: Any,
    ): Map<String, Any> =
        linkedMapOf(
            "status" to
                (if (accept) ProposalStatus.ACCEPTED else ProposalStatus.DECLINED).id,
            "decidedBy" to asSeat.id,
            "decidedAt" to now,
        )

    /** Builds the map written to a new expense document, enforcing limits. */
    fun expense(
        paidBy: Seat,
        amountCents: Long,
        merchant: String,
        date: String,
        category: ExpenseCategory,
        extractedBy: ExtractedBy,
        now: Any,
    ): Map<String, Any> {
        // The half-open range means 1 to 9,999,999 cents, so zero and negative amounts fail.
        require(amountCents in 1..<10_000_000) { "amount must be between 1 cent and $99,999.99" }
        require(merchant.length <= 200) { "merchant too long" }
        require(date.matches(DATE)) { "date must be YYYY-MM-DD" }
        return linkedMapOf<String, Any>(
            "paidBy" to paidBy.id,
            "amountCents" to amountCents,
            "currency" to "USD",
            "merchant" to merchant,
            "date" to date,
            "category" to category.id,
            // Every expense starts as requested; settle() marks it paid.
            "status" to ExpenseStatus.REQUESTED.id,
            "extractedBy" to extractedBy.id,
            "createdAt" to now,
        )
    }

    /** The field set that settles an expense. */
    fun settle(): Map<String, Any> = mapOf("status" to ExpenseStatus.PAID.id)
}
