/*
 * Scans a draft for hostile phrasing with fixed regex rules and returns located spans plus an
 * overall tone level. ruleTone finds threats first, then matches each RULES pattern against the
 * quote-folded copy and adds shouting matches. It drops any span overlapping a threat and passes
 * the rest through pickEarliestLongest. Each span carries its TONE_WHY reason, and levelOf turns
 * the combined spans into a level using WEIGHT.
 */
package app.lowercase.shared

import java.util.regex.Pattern

/**
 * Plain-language reason each span kind adds to the finding's explanation.
 */
val TONE_WHY: Map<SpanKind, String> = mapOf(
    SpanKind.ABSOLUTE to "'always' and 'never' invite a defence, not an answer",
    SpanKind.BLAME to "blame moves the topic from the plan to the person",
    SpanKind.INSULT to "name-calling ends the conversation",
    SpanKind.SARCASM to "sarcasm reads as contempt in text",
    SpanKind.OLD_GRIEVANCE to "old grievances pull in fights you can't settle now",
    SpanKind.SHOUTING to "all caps and !! read as shouting",
    SpanKind.THREAT to "this reads as a threat, so it won't be rewritten",
)

/**
 * Threat and shouting spans are not found here; ruleTone produces them separately, so these rules
 * cover only the five phrase kinds.
 */
private val RULES: List<Rule> = listOf(
    Rule(
        SpanKind.ABSOLUTE,
        listOf("you(?:'re| are)? (?:always|never)", "every single time"),
    ),
    Rule(
        SpanKind.BLAME,
        listOf(
            "(?:it's |it is )?(?:all )?your fault",
            "because of you",
            "you ruined",
            "you made me",
        ),
    ),
    Rule(
        SpanKind.INSULT,
        listOf(
            "(?:idiot|stupid|pathetic|useless|moron|loser|incompetent|selfish|" +
                "lazy|liar|deadbeat|jerk|worthless|clueless)s?",
        ),
    ),
    Rule(
        SpanKind.SARCASM,
        listOf(
            "nice job",
            "nice going",
            "thanks a lot",
            "thanks for nothing",
            "great parenting",
            "way to go",
            "real mature",
        ),
    ),
    Rule(
        SpanKind.OLD_GRIEVANCE,
        listOf(
            "(?:just )?like last (?:year|time|month|summer|weekend|christmas)",
            "remember when you",
            "you did the same thing",
            "same as last (?:year|time)",
        ),
    ),
)

/**
 * Score each kind adds to the draft; the sum sets the level.
 */
private val WEIGHT: Map<SpanKind, Int> = mapOf(
    SpanKind.INSULT to 4,
    SpanKind.ABSOLUTE to 2,
    SpanKind.BLAME to 2,
    SpanKind.SARCASM to 2,
    SpanKind.OLD_GRIEVANCE to 2,
    SpanKind.SHOUTING to 1,
    SpanKind.THREAT to 0,
)

/**
 * A run of shouted words: a maximal run of consecutive ALL-CAPS words
 * (letters plus apostrophes only).
 */
private val CAPS_RUN_RE = jsRegex(
    "(?<![\\p{L}\\p{N}_'])[A-Z][A-Z']*(?:\\s+[A-Z][A-Z']*)*(?![\\p{L}\\p{N}_'])",
    ignoreCase = false,
)

/** Acronyms are not shouting. */
private val ACRONYMS = setOf("ASAP", "COVID", "ADHD", "IKEA", "NASA", "USPS")

/** A run of `!`/`?` of length ≥2. */
private val PUNCT_RUN_RE = jsRegex("[!?]{2,}")

private fun isShoutedWord(word: String): Boolean {
    // Apostrophes are removed before the length and acronym checks, so "DON'T" counts as four
    // letters and is shouted, while "OK" is too short.
    val letters = word.replace("'", "")
    return letters.length >= 4 && letters !in ACRONYMS
}

/** Shouted words + punctuation runs containing `!`. */
private fun findShouting(folded: String, text: String): List<Match> {
    // A caps run is kept whole if any one of its words qualifies, so in "I HATE IT" the span
    // covers all three words because of "HATE".
    val caps = findAll(CAPS_RUN_RE, folded, text).filter { m ->
        splitWhitespace(folded.substring(m.start, m.end)).any { w -> isShoutedWord(w) }
    }
    // Only runs containing '!' count as shouting: "?!" is kept, while "??" is dropped.
    val punct = findAll(PUNCT_RUN_RE, text).filter { m -> m.text.contains('!') }
    return caps + punct
}

private fun Match.toSpan(kind: SpanKind): LocatedSpan =
    LocatedSpan(text = text, kind = kind, why = TONE_WHY.getValue(kind), start = start, end = end)

/** Any threat makes the level THREAT; otherwise the summed weight decides. */
private fun levelOf(spans: List<LocatedSpan>): ToneLevel = when {
    // A threat decides the level on its own, regardless of any other spans.
    spans.any { it.kind == SpanKind.THREAT } -> ToneLevel.THREAT
    else -> {
        // The score is the sum of WEIGHT over all spans. One INSULT scores 4 (HOSTILE). ABSOLUTE
        // plus SHOUTING scores 3 (TENSE).
        val score = spans.sumOf { WEIGHT.getValue(it.kind) }
        when {
            score == 0 -> ToneLevel.CALM
            score < 4 -> ToneLevel.TENSE
            else -> ToneLevel.HOSTILE
        }
    }
}

/**
 * Deterministic rule findings for a draft.
 */
fun ruleTone(text: String): RuleTone {
    val folded = foldQuotes(text)
    // Threats are searched in the raw text, not the folded copy.
    val threats = findThreats(text).map { it.toSpan(SpanKind.THREAT) }

    val ruleSpans = RULES.flatMap { rule ->
        rule.patterns.flatMap { p ->
            findAll(p, folded, text).map { m -> m.toSpan(rule.kind) }
        }
    }

    val shouting = findShouting(folded, text).map { it.toSpan(SpanKind.SHOUTING) }

    // Threats are their own finding: any other span overlapping a threat is dropped.
    val spans = (ruleSpans + shouting)
        .filter { span -> threats.none { t -> t.start < span.end && span.start < t.end } }
        .map { SpanAt(it) }
        .let { pickEarliestLongest(it) }
        .map { it.span }

    // Threats rejoin the other spans here, sorted by start, so the spans come out in reading order
    // and levelOf sees any threat.
    val all = (threats + spans).sortedBy { it.start }
    return RuleTone(level = levelOf(all), spans = all)
}
