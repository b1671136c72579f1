package app.lowercase.ui

import app.lowercase.shared.LocatedSpan
import app.lowercase.shared.SpanKind
import app.lowercase.shared.extractFacts

// Merges tone spans and fact marks, keeping the earliest (then longest) of any overlapping marks.
fun draftMarks(text: String, located: List<LocatedSpan>, kidNames: List<String>): List<Mark> {
    // Every span kind except THREAT is shown as HEAT; fact marks join the same pool.
    val live = located.map { Mark(it.start, it.end, if (it.kind == SpanKind.THREAT) MarkKind.THREAT else MarkKind.HEAT) } +
        factMarks(text, kidNames)
    val out = ArrayList<Mark>()
    var at = 0
    // Ordered by start, then longest first, so (2,8), (2,5), (6,9) keeps only (2,8): the others
    // begin before at = 8.
    for (m in live.sortedWith(compareBy(Mark::start).thenByDescending(Mark::end))) {
        // Empty marks and marks past the end of the text are dropped without moving at.
        if (m.start >= at && m.end <= text.length && m.start < m.end) { out += m; at = m.end }
    }
    return out
}

fun factMarks(text: String, kidNames: List<String>): List<Mark> {
    val out = ArrayList<Mark>(); var from = 0
    for (f in extractFacts(text, kidNames)) {
        // An empty raw would match at every position, so it gets no mark.
        if (f.raw.isEmpty()) continue
        // Search after the previous fact first, then fall back to the whole text.
        val at = text.indexOf(f.raw, from).let { if (it >= 0) it else text.indexOf(f.raw) }
        if (at >= 0) { out += Mark(at, at + f.raw.length, MarkKind.FACT); from = at + f.raw.length }
    }
    return out
}

fun kindLabel(kind: SpanKind): String = when (kind) {
    SpanKind.THREAT -> "threat"
    SpanKind.BLAME -> "blame"
    SpanKind.INSULT -> "insult"
    SpanKind.OLD_GRIEVANCE -> "old grievance"
    SpanKind.ABSOLUTE -> "always / never"
    SpanKind.SARCASM -> "sarcasm"
    SpanKind.SHOUTING -> "shouting"
}

fun composerStatus(stage: ComposerStage, deviceReady: Boolean): String = when (stage) {
    ComposerStage.IDLE -> if (deviceReady) "checks as you type \u00b7 on this device" else "rules while you type \u00b7 one check when you send"
    ComposerStage.SUGGESTING -> "writing a calmer version \u00b7 on this device"
    ComposerStage.CONFIRMING -> "Gemini Nano flagged this \u00b7 second opinion \u00b7 cloud"
    ComposerStage.CHECKING_SEND -> "checking before sending \u00b7 cloud"
}
