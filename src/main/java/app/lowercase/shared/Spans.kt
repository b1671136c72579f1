package app.lowercase.shared

import java.util.Locale

private fun fold(text: String): String {
    // Quotes folded and lowercased unit by unit, so offsets in the folded text
    // match the original; a unit whose lowercase form is not a single char is
    // kept as it is.
    val folded = foldQuotes(text)
    val out = StringBuilder(folded.length)
    for (unit in folded) {
        val lower = unit.toString().lowercase(Locale.ROOT)
        // A char whose lowercase form has more than one unit would shift every later offset, so it
        // stays unchanged.
        out.append(if (lower.length == 1) lower[0] else unit)
    }
    return out.toString()
}

/**
 * Where each span sits in the text, found by searching the folded text.
 *
 * A repeated wording is searched for after its previous match, so the second
 * copy of a repeated needle lands after the first.
 */
fun locateSpans(text: String, spans: List<ToneSpan>): List<LocatedSpan> {
    val hay = fold(text)
    val nextFrom = HashMap<String, Int>()
    val found = ArrayList<SpanAt>()
    for (s in spans) {
        val needle = fold(s.text.jsTrim())
        // An empty needle would match at every position, so it is skipped.
        if (needle.isEmpty()) continue
        val from = nextFrom[needle] ?: 0
        val i = hay.indexOf(needle, from)
        if (i < 0) continue
        // The next search for the same wording starts after this match, so two identical spans
        // land on two copies.
        nextFrom[needle] = i + needle.length
        // Offsets from the folded text are cut from the original, which has the same length.
        found.add(SpanAt(LocatedSpan(text.substring(i, i + needle.length), s.kind, s.why, i, i + needle.length)))
    }
    return pickEarliestLongest(found).map { it.span }
}
