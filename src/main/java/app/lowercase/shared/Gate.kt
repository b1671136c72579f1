/*
 * Checks that a suggested rewrite keeps each fact extracted from the draft, and lists the ones it
 * drops. Both texts pass through extractFacts with the same kid names. A draft fact survives when
 * a suggestion fact of the same kind has an accepted norm; places must instead appear as a whole
 * phrase in the suggestion text.
 */
package app.lowercase.shared

private val EXPLICIT_HALF_OF_DAY = jsRegex("[ap]\\.?m\\b|noon|midnight", true)
private val LEADING_ZERO = jsRegex("^0\\d")

private fun isDayOnly(f: Fact): Boolean {
    return f.kind == FactKind.DATE && !f.norm.contains('-')
}

private fun containsPhrase(text: String, phrase: String): Boolean {
    val esc = escapeRegExp(phrase).replace(" ", "\\s+")
    // The phrase must not touch a letter, digit or underscore on either side, and each space in it
    // matches any run of whitespace.
    val re = jsRegex("(?<![\\p{L}\\p{N}_])" + esc + "(?![\\p{L}\\p{N}_])", true, true)
    return re.matcher(foldQuotes(text)).find()
}

private fun timeVariants(f: Fact): List<String> {
    if (f.kind != FactKind.TIME) return listOf(f.norm)
    val hour = f.norm.substring(0, 2).toInt()
    val explicit = EXPLICIT_HALF_OF_DAY.matcher(f.raw).find() || LEADING_ZERO.matcher(f.raw.jsTrim()).find()
    // Hours 1–11 with no am/pm and no leading zero also accept the afternoon form: raw "3:30" with
    // norm "03:30" gives "03:30" and "15:30".
    if (explicit || hour !in 1..11) return listOf(f.norm)
    val pm = (hour + 12).toString().padStart(2, '0') + f.norm.substring(2)
    return listOf(f.norm, pm)
}

private fun isKept(f: Fact, offered: List<Fact>, suggestion: String): Boolean {
    if (f.kind == FactKind.PLACE) return containsPhrase(suggestion, f.norm)
    val accepted = timeVariants(f)
    return offered.any { o ->
        o.kind == f.kind &&
            (accepted.contains(o.norm) || (isDayOnly(f) && o.norm.endsWith("-" + f.norm)))
    }
}

fun gateSuggestion(draft: String, suggestion: String, kidNames: List<String> = emptyList()): GateResult {
    val required = extractFacts(draft, kidNames)
    if (suggestion.jsTrim().isEmpty()) return GateResult(ok = false, missing = required)
    val offered = extractFacts(suggestion, kidNames)
    val missing = required.filter { f -> !isKept(f, offered, suggestion) }
    return GateResult(ok = missing.isEmpty(), missing = missing)
}
