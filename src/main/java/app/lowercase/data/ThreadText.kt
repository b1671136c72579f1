/*
 * Builds the plain-text strings a conversation shows for proposals and expenses, and decides which
 * text messages get shielded. Proposal payloads are string maps read by key. Missing keys render
 * as empty text, and optional fields are left out together with their separators. Money stays in
 * integer cents until dollars formats it.
 */
package app.lowercase.data

import app.lowercase.ai.ProposalDraft
import app.lowercase.ai.ProposalType
import app.lowercase.ai.SeatNames
import app.lowercase.shared.DEFAULT_THREAT_LEXICON
import app.lowercase.shared.SplitPct
import app.lowercase.shared.ToneLevel
import app.lowercase.shared.detectThreat
import app.lowercase.shared.ruleTone
import app.lowercase.shared.splitExpense

/** Render integer cents as "$15.00"-style. Presentation only. */
fun dollars(cents: Long): String {
    val sign = if (cents < 0) "-" else ""
    val abs = kotlin.math.abs(cents)
    // For -1505 cents: the sign is "-" and abs is 1505, giving "-$15.05". The remainder is
    // zero-padded, so 7 cents renders as ".07".
    return "$sign\$${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
}

/** Thread message text for a proposal draft. */
fun proposalMessageText(d: ProposalDraft): String = when (d.type) {
    ProposalType.SWAP -> {
        val p = d.payload
        // An empty or absent note adds nothing; otherwise it follows the sentence after a space.
        val note = p["note"].orEmpty().takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""
        "Swap request: I give ${p["give"].orEmpty()}, I take ${p["take"].orEmpty()}.$note"
    }
    ProposalType.EVENT -> {
        val p = d.payload
        val time = p["time"].orEmpty().takeIf { it.isNotEmpty() }?.let { " at $it" } ?: ""
        "Event: ${p["title"].orEmpty()} on ${p["date"].orEmpty()}$time."
    }
}

fun expenseMessageText(merchant: String, amountCents: Long, date: String): String =
    "Expense: $merchant, ${dollars(amountCents)} on $date."

/** Single-line summary of what a proposal offers. */
fun proposalSummary(p: Proposal, names: SeatNames): String {
    val x = p.payload
    return when (p.type) {
        ProposalType.SWAP ->
            "${names.get(p.proposedBy)} gives ${x["give"].orEmpty()} and takes ${x["take"].orEmpty()}"
        ProposalType.EVENT -> {
            val time = x["time"].orEmpty().takeIf { it.isNotEmpty() }?.let { " at $it" } ?: ""
            // The child is shown in parentheses only when present and non-empty, after the
            // optional time.
            val child = x["child"].orEmpty().takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: ""
            "${x["title"].orEmpty()} on ${x["date"].orEmpty()}$time$child"
        }
    }
}

/** The owed share of [e] under [split]. */
fun shareOf(e: Expense, split: SplitPct): Long {
    // Passes who paid to splitExpense and keeps only the owed portion, in cents.
    return splitExpense(e.amountCents, e.paidBy, split).owedCents
}

/**
 * True for text messages whose tone is hostile or tense, or that match the threat lexicon.
 */
fun needsShield(m: Message, lexicon: List<String> = DEFAULT_THREAT_LEXICON): Boolean {
    // Only plain text messages can be shielded; every other kind returns false here.
    if (m.kind != MessageKind.TEXT) return false
    val t = m.text
    // Tone is checked first. Because || short-circuits, the lexicon scan runs only when the tone
    // is neither hostile nor tense.
    val level = ruleTone(t).level
    return level == ToneLevel.HOSTILE ||
        level == ToneLevel.TENSE ||
        detectThreat(t, lexicon).threat
}
