package app.lowercase.shared

import java.math.BigInteger
import java.time.YearMonth
import java.util.regex.Pattern

/**
 * Dependency-free extractor for high-signal literal facts in a message body:
 * money, dates, times, weekdays, names, places.
 *
 * Conventions:
 *  - A Fact is identified by `kind.id + ":" + norm`; results are deduped on that key.
 *  - `norm` is the canonical form: cents for money, "MM-DD" for dates ("DD" for a
 *    bare "the 5th"), "HH:MM" 24h for times, a 3-letter lowercase prefix for
 *    weekdays, lowercase text for names and places.
 */

// =============================================================================
// Regex fragments (shared building blocks).
// =============================================================================

private const val UNITS = "(?:min|mins|minutes?|hrs?|hours?|days?|weeks?|months?|years?|dollars?|bucks?|cents?|kids?|times?|percent|people)"
// A number followed by one of these is a quantity or a clock/decimal part, not an hour.
private const val NOT_AN_HOUR = "(?![:.,/]\\d|\\s*%|\\s+$UNITS\\b)"
private const val ORDINAL = "(?:st|nd|rd|th)"
// A title ("Dr.") or a capitalised word.
private const val PLACE_WORD = "(?:(?:Dr|St|Mt|Mr|Mrs|Ms)\\.|\\p{Lu}[\\p{L}\\p{N}'-]*)"

private val WEEKDAYS_FULL: List<String> = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
private val WEEKDAYS_SHORT: List<String> = listOf("mon", "tue", "tues", "wed", "weds", "thu", "thur", "thurs", "fri", "sat", "sun")
private val WEEKDAYS_CAPITALIZED_ONLY: Set<String> = setOf("mon", "wed", "weds", "sat", "sun")
private val MONTHS_FULL: List<String> = listOf("january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december")
private val MONTHS_SHORT: List<String> = listOf("jan", "feb", "mar", "apr", "jun", "jul", "aug", "sep", "sept", "oct", "nov", "dec")

// Longest names first, so the alternation tries "september" before "sep".
private val MONTH = "(" + (MONTHS_FULL + MONTHS_SHORT).sortedByDescending { it.length }.joinToString("|") + ")"

private fun pad2(n: Int) = n.toString().padStart(2, '0')
private fun hhmm(h: Int, m: Int = 0): String = "${pad2(h)}:${pad2(m)}"

/** Returns false when (m,d,y) is not an actual calendar date; without a year, leap year 2000 is assumed. */
private fun isRealDate(m: Int, d: Int, y: Int? = null): Boolean {
    if (m !in 1..12 || d < 1) return false
    // Without a year, 2000 is used so that Feb 29 passes. Two-digit years reaching here get 1900
    // added, but yearFromPart has already turned "23" into 2023, so "2/29/23" is rejected.
    val ty = (y ?: 2000).let { if (it in 0..99) it + 1900 else it }
    val last = YearMonth.of(ty, m).lengthOfMonth()
    return d <= last
}

private fun yearFromPart(y: String?): Int? {
    y ?: return null
    // A two-digit year is read as 20xx ("24" gives 2024). Four digits are kept as written.
    return if (y.length == 2) y.toInt() + 2000 else y.toInt()
}

// =============================================================================
// Kind patterns
// =============================================================================

private val WEEKDAY_RE: Pattern = jsRegex(
    "\\b(?:(${WEEKDAYS_FULL.joinToString("|")})s?|(${WEEKDAYS_SHORT.joinToString("|")}))\\b",
    ignoreCase = true,
)

private val MONTH_FIRST_RE: Pattern = jsRegex(
    "\\b$MONTH\\.?\\s+(?:the\\s+)?(\\d{1,2})$ORDINAL?\\b(?:,?\\s+(\\d{4})\\b)?",
    ignoreCase = true,
)
private val DAY_FIRST_RE: Pattern = jsRegex(
    "\\b(?:the\\s+)?(\\d{1,2})$ORDINAL?\\s+(?:of\\s+)?$MONTH\\b",
    ignoreCase = true,
)
private val NUMERIC_DATE_RE: Pattern = jsRegex("\\b(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?\\b")
private val DAY_ONLY_RE: Pattern = jsRegex("\\bthe\\s+(\\d{1,2})$ORDINAL\\b", ignoreCase = true)

private val MERIDIEM_RE: Pattern = jsRegex(
    "\\b(\\d{1,2})(?::([0-5]\\d))?\\s*([ap])(?:m\\b|\\.m\\b\\.?)",
    ignoreCase = true,
)
private val CLOCK_RE: Pattern = jsRegex("\\b([01]?\\d|2[0-3]):([0-5]\\d)\\b")
private val NOON_RE: Pattern = jsRegex("\\b(?:12\\s*)?(noon|midday|midnight)\\b", ignoreCase = true)
private val OCLOCK_RE: Pattern = jsRegex("\\b(\\d{1,2})\\s*o'?clock\\b", ignoreCase = true)
// Bare-number times that follow a time preposition ("at 7", "by 9"). The hour is
// captured at group(1) so the fact spans only the number.
private val BARE_HOUR_RE: Pattern = jsRegex(
    "\\b(?:at|by|until|before|after)\\s+(\\d{1,2})\\b$NOT_AN_HOUR",
    ignoreCase = true,
)
// Correction pattern "7, not 8" — paired wrong/right times.
private val PAIRED_HOUR_RE: Pattern = jsRegex(
    "\\s*,?\\s*not\\s+(\\d{1,2})\\b$NOT_AN_HOUR",
    ignoreCase = true,
)

private val DOLLAR_SIGN_RE: Pattern = jsRegex("\\$\\s?(\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.(\\d{1,2}))?(?!\\d)")
private val DOLLAR_WORD_RE: Pattern = jsRegex(
    "\\b(\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.(\\d{1,2}))?\\s*(?:dollars?|bucks?|usd)\\b",
    ignoreCase = true,
)
private val CENTS_RE: Pattern = jsRegex("\\b(\\d+)\\s*cents?\\b", ignoreCase = true)

// Place: "at"/"to" followed by one or more capitalised words or titles, joined by
// spaces, "of" or "&" ("at Lincoln Elementary", "at Dr. Smith", "to The Park").
// Case-sensitive, so "at home" yields nothing. `(?<![\p{L}\p{N}_])` rejects a
// preposition glued to the preceding word.
private val PLACE_RE: Pattern = jsRegex(
    "(?<![\\p{L}\\p{N}_])(?:[Aa]t|[Tt]o)\\s+($PLACE_WORD(?:(?:\\s+of\\s+|\\s+&\\s+|\\s+)$PLACE_WORD)*)",
    unicode = true,
)

private val TRAILING_POSSESSIVE = Regex("'s$")
private val TRAILING_S = Regex("s$")

// =============================================================================
// MONEY
// =============================================================================

private fun cents(whole: String, fraction: String?): String {
    // Commas are grouping only: "1,250" is 1250 dollars, or 125000 cents. BigInteger keeps long
    // digit runs from overflowing.
    val dollars = BigInteger(whole.replace(",", ""))
    val cents = dollars * BigInteger.valueOf(100)
    // A one-digit fraction is padded, so "$1.5" gives 150. A missing fraction becomes "00".
    val frac = (fraction ?: "").padEnd(2, '0')
    return (cents + BigInteger(frac)).toString()
}

private fun scanMoney(c: Collector, folded: String) {
    c.scan(DOLLAR_SIGN_RE, folded, FactKind.MONEY) { m -> cents(m.group(1), m.group(2)) }
    c.scan(DOLLAR_WORD_RE, folded, FactKind.MONEY) { m -> cents(m.group(1), m.group(2)) }
    // The norm is already in cents, so "150 cents" and "$1.50" share the key "money:150" and dedup
    // to one fact.
    c.scan(CENTS_RE, folded, FactKind.MONEY) { m -> BigInteger(m.group(1)).toString() }
}

// =============================================================================
// DATE
// =============================================================================

private fun scanDates(c: Collector, folded: String) {
    fun date(month: Int, day: Int, year: Int? = null): String? =
        if (isRealDate(month, day, year)) "${pad2(month)}-${pad2(day)}" else null

    c.scan(MONTH_FIRST_RE, folded, FactKind.DATE) { m ->
        date(monthNum(m.group(1)), m.group(2).toInt(), yearFromPart(m.group(3)))
    }
    c.scan(DAY_FIRST_RE, folded, FactKind.DATE) { m ->
        date(monthNum(m.group(2)), m.group(1).toInt())
    }
    c.scan(NUMERIC_DATE_RE, folded, FactKind.DATE) { m ->
        date(m.group(1).toInt(), m.group(2).toInt(), yearFromPart(m.group(3)))
    }
    c.scan(DAY_ONLY_RE, folded, FactKind.DATE) { m ->
        val d = m.group(1).toInt()
        // Checking against January accepts any day 1..31 and rejects "the 32nd". The norm is just
        // "DD", for example "05".
        if (isRealDate(1, d)) pad2(d) else null
    }
}

private fun monthNum(name: String): Int {
    // Every month alternative has a unique three-letter prefix of a full name, so "sept" and "sep"
    // both map to 9. The lookup cannot miss for text matched by MONTH.
    val prefix = name.lowercase().take(3)
    val idx = MONTHS_FULL.indexOfFirst { it.startsWith(prefix) }
    return idx + 1
}

// =============================================================================
// TIME
// =============================================================================

private fun scanTimes(c: Collector, folded: String) {
    fun inRange(n: Int, lo: Int, hi: Int): Boolean = n in lo..hi

    // meridiem "5pm". Groups: 1=hour, 2=minute, 3=a|p.
    c.scan(MERIDIEM_RE, folded, FactKind.TIME) { m ->
        val h12 = m.group(1).toInt()
        // Hours outside 1..12, such as "13pm" or "0am", produce no fact.
        if (!inRange(h12, 1, 12)) return@scan null
        val isPm = m.group(3).lowercase() == "p"
        // Taking h12 % 12 first makes "12am" give 00:00 and "12pm" give 12:00. "5pm" gives 17:00.
        val h24 = (h12 % 12) + if (isPm) 12 else 0
        hhmm(h24, m.group(2)?.toInt() ?: 0)
    }
    // 24-hour clock "17:00"
    c.scan(CLOCK_RE, folded, FactKind.TIME) { m -> hhmm(m.group(1).toInt(), m.group(2).toInt()) }
    // noon / midday / midnight
    c.scan(NOON_RE, folded, FactKind.TIME) { m -> if (m.group(1).lowercase() == "midnight") "00:00" else "12:00" }
    // 7 o'clock
    c.scan(OCLOCK_RE, folded, FactKind.TIME) { m ->
        if (inRange(m.group(1).toInt(), 1, 12)) hhmm(m.group(1).toInt()) else null
    }
    // bare hour after an at/by/until/before/after preposition; the fact covers
    // only the number (group 1).
    c.scan(BARE_HOUR_RE, folded, FactKind.TIME, 1) { m ->
        if (inRange(m.group(1).toInt(), 1, 12)) hhmm(m.group(1).toInt()) else null
    }
    // Every scanner emits canonical "HH:MM" so equality and dedup work without re-parsing.

    // Paired correction "7pm, not 8": the second hour takes the half of the day of
    // the first, so it normalizes to "20:00".
    val primaryTimes = c.found.filter { it.fact.kind == FactKind.TIME }.sortedBy { it.start }
    // primaryTimes is a separate filtered list, so facts added in this loop are never paired
    // again. "7pm, not 8, not 9" yields only 19:00 and 20:00.
    for (ft in primaryTimes) {
        // lookingAt on a region that starts at the primary's end means the "not N" must follow
        // that time directly. Transparent bounds let the \b and lookarounds see text outside the
        // region.
        val m = PAIRED_HOUR_RE.matcher(folded)
        m.region(ft.end, folded.length)
        m.useTransparentBounds(true)
        m.useAnchoringBounds(false)
        if (!m.lookingAt()) continue
        val pairedHour = m.group(1).toInt()
        if (inRange(pairedHour, 1, 12)) {
            // The primary's norm is always "HH:MM", so the first two characters are its 24h hour.
            // Noon counts as PM here, so "12pm, not 1" gives 13:00.
            val primaryHour = ft.fact.norm.substring(0, 2).toInt()
            val primaryIsPm = primaryHour >= 12
            // The paired hour takes the primary's half of the day unless it is 12. "7pm, not 8"
            // gives 20:00, "9am, not 8" gives 08:00, and "9am, not 12" gives 12:00.
            val pairedHour24 = if (pairedHour == 12) 12 else (if (primaryIsPm) pairedHour + 12 else pairedHour)
            c.add(m.end() - m.group(1).length, m.end(), FactKind.TIME, hhmm(pairedHour24))
        }
    }
}

// =============================================================================
// WEEKDAY
// =============================================================================

private fun scanWeekdays(c: Collector, folded: String) {
    // Short forms that are also common words ("sun", "wed", ...) only count when capitalised.
    c.scan(WEEKDAY_RE, folded, FactKind.WEEKDAY) { m ->
        val matchedText = (m.group(1) ?: m.group(2))!!
        val lower = matchedText.lowercase()
        // Only short forms (group 2) listed as capitalised-only are checked. They are dropped when
        // the first letter was lowercase, so "sun" is dropped and "Sun" kept.
        if (m.group(2) != null && WEEKDAYS_CAPITALIZED_ONLY.contains(lower) && matchedText[0] == lower[0]) {
            return@scan null
        }
        // Three letters fold every form to one key: "tues", "tuesday" and "Tuesdays" all give
        // "tue".
        lower.take(3)
    }
}

// =============================================================================
// NAME — whole-word match against each kid name, so a name like "Ed" can't fire
// inside "slowed".
// =============================================================================

private fun scanNames(c: Collector, folded: String, kidNames: List<String>) {
    val unique = LinkedHashSet<String>()
    for (raw in kidNames) {
        val lower = foldQuotes(raw.jsTrim()).lowercase()
        // Empty names are skipped, since an empty pattern would match everywhere. Names equal
        // after trimming and lowercasing get one pattern, not one per entry.
        if (lower.isEmpty() || unique.contains(lower)) continue
        unique.add(lower)
        // Escaping makes regex metacharacters in a name match literally.
        val esc = escapeRegExp(lower)
        val namePat = jsRegex("(?<![\\p{L}\\p{N}_])$esc(?![\\p{L}\\p{N}_])", ignoreCase = true, unicode = true)
        // The norm is the configured name, lowercased, whatever case the text used.
        c.scan(namePat, folded, FactKind.NAME) { lower }
    }
}

// =============================================================================
// PLACE — capitalised phrase after at/to ("at Lincoln Elementary", "to The Park").
// The phrase is cut before the first common word, weekday, month or kid name,
// then lowercased with whitespace collapsed; if its first word is such a stop
// word, no place is emitted.
// =============================================================================

private fun scanPlaces(c: Collector, folded: String, kidNames: List<String>) {
    val stopWords = (WEEKDAYS_FULL + WEEKDAYS_SHORT + MONTHS_FULL + MONTHS_SHORT)
        .plus(kidNames.map { foldQuotes(it.jsTrim()).lowercase() })
        .toSet()
    fun isStopWord(word: String): Boolean {
        // The possessive is stripped and a trailing "s" is also tried, so "Emma's" and "Mondays"
        // both count as stop words.
        val lower = word.lowercase().replaceFirst(TRAILING_POSSESSIVE, "")
        return word == "I" || word.startsWith("I'") || COMMON_WORDS.contains(lower) ||
            stopWords.contains(lower) || stopWords.contains(lower.replaceFirst(TRAILING_S, ""))
    }

    val m = PLACE_RE.matcher(folded)
    while (m.find()) {
        val phrase = m.group(1)
        // Group 1 always ends where the match ends, so its start is derived from m.end().
        val phraseStart = m.end() - phrase.length
        val words = PLACE_WORD_RE.matcher(phrase)
        var end = 0
        while (words.find()) {
            val word = words.group()
            if (isStopWord(word)) break
            end = words.end()
        }
        // When the first word is a stop word, no place is emitted. "at Lincoln Elementary Monday"
        // is cut at "Monday" and gives "lincoln elementary".
        if (end == 0) continue
        val trimmed = phrase.substring(0, end)
        c.add(phraseStart, phraseStart + end, FactKind.PLACE, collapseWhitespace(trimmed.lowercase()))
    }
}

private val PLACE_WORD_RE: Pattern = jsRegex(PLACE_WORD, unicode = true)

// Common English capitalized words that should NOT count as place names
// (articles, pronouns, time-of-day words, etc). If a word matches one of these,
// we stop building the proper-noun string.
private val COMMON_WORDS: Set<String> = setOf(
    // articles, pronouns, common determiners
    "a", "an", "the", "this", "that", "these", "those", "every", "each", "all",
    "any", "some", "no", "none", "my", "your", "his", "her", "its", "our",
    "their", "me", "you", "him", "us", "them", "it",
    // quantifiers + common capitalized words
    "least", "most", "everyone", "everybody", "anyone", "anybody", "nobody",
    "everything", "anything", "nothing", "something",
    "always", "never", "again", "last", "next", "first", "once",
    // common nouns that would otherwise false-match
    "home", "work", "school", "bed", "night",
)

// =============================================================================
// ORCHESTRATION — scanners run in a fixed order, then a stable position sort, then
// dedup by kind+norm.
// =============================================================================

fun extractFacts(text: String, kidNames: List<String> = emptyList()): List<Fact> {
    // Patterns run on the folded text, while the Collector is given the original text.
    val folded = foldQuotes(text)
    val collector = Collector(text)

    // Times must be scanned within scanTimes before pairing reads collector.found. Because the
    // later sort is stable, facts at the same start keep this scanner order.
    scanMoney(collector, folded)
    scanDates(collector, folded)
    scanTimes(collector, folded)
    scanWeekdays(collector, folded)
    scanNames(collector, folded, kidNames)
    scanPlaces(collector, folded, kidNames)

    val dedup = LinkedHashSet<String>()
    // After the position sort, dedup keeps the earliest occurrence of each kind+norm key.
    return collector.found
        .sortedBy { it.start }
        .map { it.fact }
        .filter { f -> dedup.add("${f.kind.id}:${f.norm}") }
}
