package app.lowercase.shared

import java.util.regex.Matcher
import java.util.regex.Pattern

/** JS `\s`: the whitespace class `.trim()`, `\s`, `\s+` use. */
const val JS_WHITESPACE =
  "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF"

/** JS `\w`: ASCII word chars. */
private const val JS_WORD = "A-Za-z0-9_"

/** Fold curly quotes/apostrophes to their straight equivalents. */
fun foldQuotes(text: String): String =
  text
    .replace('‘', '\'') // U+2018
    .replace('’', '\'') // U+2019
    .replace('“', '"') // U+201C
    .replace('”', '"') // U+201D

/**
 * Each of these is prefixed with a backslash so the text matches literally; for example "a.b"
 * becomes "a\.b".
 */
private val REGEXP_SPECIALS = ".*+?^\${}()|[]\\".toSet()

/** Backslash-escape regexp metacharacters char-by-char. */
fun escapeRegExp(text: String): String =
  buildString {
    for (c in text) {
      if (c in REGEXP_SPECIALS) append('\\')
      append(c)
    }
  }

/**
 * Ranges are half-open, so touching ranges such as [0,3) and [3,5) do not overlap.
 */
fun overlaps(
  x: Range,
  y: Range,
): Boolean = x.start < y.end && y.start < x.end

/** Earliest-start then longest, drop overlaps. */
fun <T : Range> pickEarliestLongest(ranges: List<T>): List<T> {
  // Ties on start put the longer range first, so it wins. Checking only the last kept range
  // suffices: kept ranges never overlap, so the last one has the greatest end. Example: [0,5)
  // [0,8) [3,10) [8,9) keeps [0,8) and [8,9).
  val sorted =
    ranges.sortedWith(compareBy<T> { it.start }.then(compareByDescending { it.end }))
  val kept = mutableListOf<T>()
  for (r in sorted) {
    val last = kept.lastOrNull()
    if (last != null && overlaps(last, r)) continue
    kept.add(r)
  }
  return kept
}

/** `String.prototype.trim()`: strip JS whitespace from both ends. */
fun String.jsTrim(): String {
  var start = 0
  var end = length
  while (start < end && isJsWhitespace(this[start])) start++
  while (end > start && isJsWhitespace(this[end - 1])) end--
  return substring(start, end)
}

/**
 * Must list the same characters as JS_WHITESPACE.
 */
private fun isJsWhitespace(c: Char): Boolean =
  c == '\t' || c == '\n' || c == 0x000B.toChar() || c == 0x000C.toChar() ||
    c == '\r' || c == ' ' || c == '\u00A0' || c == '\u1680' ||
    c in '\u2000'..'\u200A' || c == '\u2028' || c == '\u2029' ||
    c == '\u202F' || c == '\u205F' || c == '\u3000' || c == '\uFEFF'

private val JS_WS_RUN = Pattern.compile("[$JS_WHITESPACE]+")

/** `String.split(/\s+/)` semantics: keeps all empties, leading and trailing ones included. */
fun splitWhitespace(text: String): List<String> = JS_WS_RUN.split(text, -1).toList()

/** `text.replace(/\s+/g, ' ')`: collapse whitespace runs. */
fun collapseWhitespace(text: String): String = JS_WS_RUN.matcher(text).replaceAll(" ")

/**
 * Rewrite JS regexp source into java.util.regex-compatible source.
 *
 * `\d`, `\s`, `\w`, their negations and `\b`/`\B` are expanded to the JS sets (ASCII word chars,
 * JS whitespace). Inside a character class only `\d`, `\s` and `\w` are expanded, as bare ranges.
 */
fun jsToJavaSource(source: String): String {
  val out = StringBuilder(source.length + 16)
  var inClass = false
  var i = 0
  while (i < source.length) {
    val c = source[i]
    // An escape pair is consumed whole, so `\[` or `\]` never toggles inClass. A trailing lone
    // backslash falls through and is copied as is.
    if (c == '\\' && i + 1 < source.length) {
      val n = source[i + 1]
      val replacement =
        if (inClass) {
          // Inside a class only bare ranges fit, since brackets would nest a class. `\S`, `\D` and
          // `\W` have no bare form and keep Java's meaning.
          when (n) {
            's' -> JS_WHITESPACE
            'd' -> "0-9"
            'w' -> JS_WORD
            else -> null
          }
        } else {
          when (n) {
            's' -> "[$JS_WHITESPACE]"
            'd' -> "[0-9]"
            'w' -> "[$JS_WORD]"
            'S' -> "[^$JS_WHITESPACE]"
            'D' -> "[^0-9]"
            'W' -> "[^$JS_WORD]"
            // JS `\b`/`\B` use ASCII word chars; spell them out as lookarounds.
            'b' -> "(?:(?<=[$JS_WORD])(?![$JS_WORD])|(?<![$JS_WORD])(?=[$JS_WORD]))"
            'B' -> "(?:(?<=[$JS_WORD])(?=[$JS_WORD])|(?<![$JS_WORD])(?![$JS_WORD]))"
            else -> null
          }
        }
      if (replacement != null) {
        out.append(replacement)
      } else {
        // Escapes without a JS expansion are copied unchanged.
        out.append(c).append(n)
      }
      i += 2
      continue
    }
    if (c == '[' && !inClass) {
      inClass = true
    } else if (c == ']' && inClass) {
      inClass = false
    }
    out.append(c)
    i++
  }
  return out.toString()
}

/**
 * Compile a JS regexp source as a java.util.regex [Pattern].
 *
 * [unicode] makes case folding Unicode-aware when [ignoreCase] is set.
 */
fun jsRegex(
  source: String,
  ignoreCase: Boolean = false,
  unicode: Boolean = false,
): Pattern {
  var flags = 0

  if (ignoreCase) {
    flags = flags or Pattern.CASE_INSENSITIVE
  }

  // UNICODE_CASE only takes effect together with CASE_INSENSITIVE.
  if (ignoreCase && unicode) {
    flags = flags or Pattern.UNICODE_CASE
  }

  return Pattern.compile(jsToJavaSource(source), flags)
}

/**
 * Case-insensitive phrase matcher: spaces match any whitespace run, and the phrase must not touch
 * a letter, digit or underscore on either side.
 */
fun phraseRegExp(source: String): Pattern =
  jsRegex(
    source = "(?<![\\p{L}\\p{N}_])(?:${source.replace(" ", "\\s+")})(?![\\p{L}\\p{N}_])",
    ignoreCase = true,
    unicode = true,
  )

/** All non-empty matches of [pattern] over [searchIn], each carrying the same slice of [original]. */
fun findAll(
  pattern: Pattern,
  searchIn: String,
  original: String = searchIn,
): List<Match> {
  val found = mutableListOf<Match>()
  val m = pattern.matcher(searchIn)

  while (m.find()) {
    // Empty matches are skipped; find() steps past them itself, so the loop ends.
    if (m.start() != m.end()) {
      // Offsets found in searchIn are applied to original, so both strings must have equal length.
      found.add(Match(original.substring(m.start(), m.end()), m.start(), m.end()))
    }
  }

  return found
}

/** Call [block] for each match of [this] over [text] (the `while ((m = re.exec(text)))` idiom). */
inline fun Pattern.forEachMatch(
  text: String,
  block: (Matcher) -> Unit,
) {
  val m = matcher(text)
  // One Matcher is reused, so block sees its current state only during its call.
  while (m.find()) block(m)
}
