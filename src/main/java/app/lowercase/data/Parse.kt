/*
 * Converts raw stored document maps into Family, Message, Proposal and Expense values, each parser
 * taking the document id and its field map separately. A parser gives up with null when a field it
 * cannot do without is missing or unrecognised, such as the seats map, the author seat, the
 * message kind, the proposal type or status, or the payer, amount and status of an expense. Every
 * other field falls back to a fixed default, so callers get a complete entity or nothing.
 */
package app.lowercase.data

import app.lowercase.ai.ProposalType
import app.lowercase.ai.SeatNames
import app.lowercase.shared.Custody
import app.lowercase.shared.CustodyPattern
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.ExpenseStatus
import app.lowercase.shared.Seat
import app.lowercase.shared.SplitPct

/**
 * Stored document maps → base entities, by hand.
 *
 * Every parser returns null on a malformed document rather than throwing.
 */
internal object Parse {
    /**
     * Only the seats map is required here; names, split, custody, children and chainHead may all
     * be absent.
     */
    fun family(id: String, d: Map<String, Any?>): Family? {
        val seats = d.map("seats") ?: return null
        val names = d.map("names")
        val split = d.map("split")
        val custodyMap = d.map("custody")
        val custody =
            custodyMap?.let {
                val pattern = CustodyPattern.of(it.str("pattern"))
                val first = Seat.of(it.str("first"))
                val anchor = it.str("anchor")
                // Custody is all or nothing: if the pattern or first seat is unrecognised, or the
                // anchor is missing, the whole custody value is null rather than partly filled.
                if (pattern == null || first == null || anchor == null) {
                    null
                } else {
                    // A custody map without handoffTime still parses, with the handoff falling
                    // back to "18:00".
                    Custody(pattern, anchor, first, it.str("handoffTime") ?: "18:00")
                }
            }
        // children is optional; absent means no children. A child entry with no
        // name is dropped.
        @Suppress("UNCHECKED_CAST")
        val children =
            (d["children"] as? List<*>)
                ?.mapNotNull { entry ->
                    (entry as? Map<String, Any?>)?.let { c ->
                        c.str("name")?.let { name ->
                            Child(name, c.long("birthYear")?.toInt() ?: 0)
                        }
                    }
                }
                .orEmpty()
        val chainHead =
            d.map("chainHead")?.let {
                // A chain head with no seq is dropped entirely, while a missing hash only becomes
                // the empty string.
                ChainHead(it.long("seq") ?: return@let null, it.str("hash") ?: "")
            }
        // Each side of the split defaults on its own, so a stored split of {a: 70} yields 70 and
        // 50. Demo is true only for a stored boolean true, so the string "true" reads as false.
        return Family(
            id = id,
            seats = Seats(seats.str("a") ?: "", seats.str("b") ?: ""),
            memberUids = (d["memberUids"] as? List<*>).orEmpty().filterIsInstance<String>(),
            names = SeatNames(names?.str("a") ?: "Parent A", names?.str("b") ?: "Parent B"),
            children = children,
            split = SplitPct(split?.long("a")?.toInt() ?: 50, split?.long("b")?.toInt() ?: 50),
            custody = custody,
            demo = d["demo"] == true,
            expiresAtMillis = millisOf(d["expiresAt"]),
            chainHead = chainHead,
        )
    }

    /**
     * Messages need a recognised author seat and kind; text and authorUid default to empty
     * strings.
     */
    fun message(id: String, d: Map<String, Any?>): Message? {
        val authorSeat = Seat.of(d.str("authorSeat")) ?: return null
        val kind = MessageKind.of(d.str("kind")) ?: return null
        // A missing or partial integrity object is treated as absent, never as
        // a default sequence.
        val integrity =
            d.map("integrity")?.let { m ->
                val seq = m.long("seq") ?: return@let null
                val hash = m.str("hash") ?: return@let null
                val prevHash = m.str("prevHash") ?: return@let null
                // All three integrity fields must be present, so a record holding only seq and
                // hash yields null integrity.
                Integrity(seq, hash, prevHash)
            }
        // Unknown or missing assist and checkedBy values fall back to NONE instead of rejecting
        // the message.
        return Message(
            id = id,
            authorSeat = authorSeat,
            authorUid = d.str("authorUid") ?: "",
            kind = kind,
            text = d.str("text") ?: "",
            refId = d.str("refId"),
            createdAtMillis = millisOf(d["createdAt"]),
            assist = Assist.of(d.str("assist")) ?: Assist.NONE,
            checkedBy = CheckedBy.of(d.str("checkedBy")) ?: CheckedBy.NONE,
            integrity = integrity,
        )
    }

    fun proposal(id: String, d: Map<String, Any?>): Proposal? {
        // The stored type string must equal the id of one ProposalType entry exactly.
        val type = ProposalType.entries.find { it.id == d.str("type") } ?: return null
        val proposedBy = Seat.of(d.str("proposedBy")) ?: return null
        // Non-string payload values are silently dropped, so {title: "x", n: 3} becomes {title:
        // "x"}.
        val payload =
            (d.map("payload") ?: emptyMap())
                .mapNotNull { (k, v) -> (v as? String)?.let { k to it } }
                .toMap()
        val status = ProposalStatus.of(d.str("status")) ?: return null
        // decidedBy stays null when the field is absent or names no known seat.
        return Proposal(
            id = id,
            type = type,
            proposedBy = proposedBy,
            payload = payload,
            status = status,
            decidedBy = Seat.of(d.str("decidedBy")),
            createdAtMillis = millisOf(d["createdAt"]),
            decidedAtMillis = millisOf(d["decidedAt"]),
        )
    }

    fun expense(id: String, d: Map<String, Any?>): Expense? {
        val paidBy = Seat.of(d.str("paidBy")) ?: return null
        // The amount is taken as stored, with no range check on read.
        val amountCents = d.long("amountCents") ?: return null
        // An unrecognised status aborts the whole expense with null, while currency, category and
        // extractedBy fall back to USD, OTHER and MANUAL.
        return Expense(
            id = id,
            paidBy = paidBy,
            amountCents = amountCents,
            currency = d.str("currency") ?: "USD",
            merchant = d.str("merchant") ?: "",
            date = d.str("date") ?: "",
            category = ExpenseCategory.of(d.str("category")) ?: ExpenseCategory.OTHER,
            status = ExpenseStatus.of(d.str("status")) ?: return null,
            extractedBy = ExtractedBy.of(d.str("extractedBy")) ?: ExtractedBy.MANUAL,
            createdAtMillis = millisOf(d["createdAt"]),
        )
    }
}
