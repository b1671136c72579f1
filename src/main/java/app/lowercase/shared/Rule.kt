package app.lowercase.shared

import java.util.regex.Pattern

/**
 * A span kind and the patterns that detect it (absolutes → blame → insults →
 * sarcasm → grievance).
 */
internal class Rule(val kind: SpanKind, sources: List<String>) {
    // Compiled once, when RULES is first initialised, not on every call.
    /**
     * One pattern is compiled per source at construction, in source order.
     */
    val patterns: List<Pattern> = sources.map { phraseRegExp(it) }
}
