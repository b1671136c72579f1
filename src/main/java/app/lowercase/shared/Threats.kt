package app.lowercase.shared

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

// Group of children/pronoun objects shared by several lexicon entries.
private const val KIDS = "(?:them|the kids|your kids|the children|your children|him|her)"

/**
 * Lowercase regexp fragments matched case-insensitively; phraseRegExp turns each space into `\s+`.
 */
val DEFAULT_THREAT_LEXICON: List<String> =
  listOf(
    "you(?:'ll| will) regret (?:this|it|that|ever)",
    "you(?:'re| are) (?:going to|gonna) regret (?:this|it|that|ever)",
    "you(?:'ll| will) never (?:get to )?see $KIDS",
    "you(?:'re| are) never (?:going to|gonna) see $KIDS",
    "make sure you never see $KIDS",
    "you(?: won't| will not) (?:ever )?see $KIDS again",
    "i(?:'ll| will) take (?:them|the kids|the children) (?:away|from you)",
    "watch your back",
    "you(?:'ll| will) be sorry",
    "you(?:'ll| will) pay for (?:this|that|it)",
    "i know where you (?:live|work|sleep)",
    "i(?:'ll| will|'m going to| am going to|'m gonna) (?:hurt|kill|destroy|ruin|end) you",
    "make your life (?:a )?(?:living )?(?:hell|miserable)",
    "(?:this is )?your (?:final|last) warning",
    "what i(?:'m| am) capable of",
    "don't test me",
    // Only a bare "or else": not followed by whitespace and another word.
    "or else(?!\\s+\\w)",
  )

private val compiled = ConcurrentHashMap<String, Pattern>()

/** Compiled phrase pattern for [entry], cached per entry. */
private fun compile(entry: String): Pattern =
  compiled[entry] ?: run {
    val created =
      try {
        phraseRegExp(entry)
      } catch (e: PatternSyntaxException) {
        // Not a valid regexp: match it literally instead.
        phraseRegExp(escapeRegExp(entry))
      }

    // Two threads may compile the same entry at once; putIfAbsent makes both return the first
    // stored pattern.
    compiled.putIfAbsent(entry, created) ?: created
  }

/** All threat matches. Matches on the folded text, but matches carry the original source slice. */
fun findThreats(
  text: String,
  lexicon: List<String> = DEFAULT_THREAT_LEXICON,
): List<Match> {
  // Folding maps "you’ll" onto the lexicon's "'". It replaces char for char, so offsets still
  // slice the original text.
  val folded = foldQuotes(text)
  val collection = mutableListOf<Match>()
  lexicon.forEach { collection.addAll(findAll(compile(it), folded, text)) }
  // Matches from different entries can overlap; only the earliest, longest ones are kept.
  return pickEarliestLongest(collection.toList())
}

/** Threat verdict with the matched texts. */
fun detectThreat(
  text: String,
  lexicon: List<String> = DEFAULT_THREAT_LEXICON,
): ThreatResult {
  val matches = findThreats(text, lexicon).map { it.text }
  return ThreatResult(matches.isNotEmpty(), matches)
}
