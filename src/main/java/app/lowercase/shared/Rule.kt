package app.lowercase.shared

import java.util.regex.Pattern

internal class Rule(val kind: SpanKind, sources: List<String>) {
    /**
     * One pattern is compiled per source at construction, in source order.
     */
    val patterns: List<Pattern> = sources.map { phraseRegExp(it) }
}
