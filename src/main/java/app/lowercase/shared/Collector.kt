/*
 * Gathers facts from regex scans, dropping any match that overlaps one already kept, so earlier
 * scans take priority.
 */
package app.lowercase.shared

import java.util.regex.Matcher
import java.util.regex.Pattern

/** Collects non-overlapping facts from regex scans; the first match wins. */
internal class Collector(val text: String) {
    val found = mutableListOf<Found>()

    fun add(start: Int, end: Int, kind: FactKind, norm: String) {
        // Spans are half-open, so [3,7) and [6,9) clash, but [3,7) and [7,9) can both be kept.
        if (found.any { it.start < end && start < it.end }) return
        found.add(Found(start, end, Fact(kind, text.substring(start, end), norm)))
    }

    /**
     * Match offsets from folded slice text, so folded must keep text's indices.
     */
    inline fun scan(
        pattern: Pattern, folded: String, kind: FactKind, group: Int = 0,
        norm: (Matcher) -> String?,
    ) {
        val m = pattern.matcher(folded)
        while (m.find()) {
            // A null from norm skips this match without recording it.
            val n = norm(m) ?: continue
            add(m.start(group), m.end(group), kind, n)
        }
    }
}
