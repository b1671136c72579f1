package app.lowercase.ai

import app.lowercase.config.ConfigKey
import app.lowercase.shared.GateResult
import app.lowercase.shared.LocatedSpan
import app.lowercase.shared.SpanKind
import app.lowercase.shared.ToneLevel
import app.lowercase.shared.ToneResult
import app.lowercase.shared.ToneSpan
import app.lowercase.shared.detectThreat
import app.lowercase.shared.extractFacts
import app.lowercase.shared.gateSuggestion
import app.lowercase.shared.jsRegex
import app.lowercase.shared.jsTrim
import app.lowercase.shared.locateSpans
import app.lowercase.shared.ruleTone
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive


/**
 * One check.
 */
data class ToneCheck(
    val level: ToneLevel,
    val spans: List<ToneSpan>,
    val suggestion: String,
    val located: List<LocatedSpan>,
    val gate: GateResult,
)

/**
 * The tone engine: cheap rule signals ([ruleHighlights], and the threat-lexicon
 * check that runs before the model is ever called), then a structured model call
 * that both classifies and rewrites.
 *
 * Threat scoping: a draft that reads as a threat passes through untouched with
 * highlights only — the rewrite must never sand down a real warning.
 */

private val PLACEHOLDER = jsRegex("""\[[^\]]{1,40}\]|\{[^}]{1,40}\}""")

/**
 * Case-insensitive and bound to whole words, so a rewrite that picks up any of these phrases is
 * discarded.
 */
private val MENACE =
  jsRegex(
    """\b(?:consequences?|regret|be sorry|warn(?:ed|ing)?|or else|what happens|i know where)\b""",
    ignoreCase = true,
  )

private val WRAPPING_QUOTES = jsRegex("""^"|"$""")

/** Reject leaked placeholders / menace the writer never wrote. */
fun cleanSuggestion(s: String?): String {
  // Trims first, then strips at most one quote at each end, so "\"ok\"" becomes ok.
  val t = if (s == null) "" else WRAPPING_QUOTES.matcher(s.jsTrim()).replaceAll("")
  // A leftover template slot such as [name] or {date}, up to 40 characters inside, blanks the
  // rewrite.
  if (PLACEHOLDER.matcher(t).find()) return ""
  if (MENACE.matcher(t).find()) return ""
  return t
}

/** Drop blank spans, and spans that only echo a fact without any rule-level heat. */
fun heatSpans(spans: List<ToneSpan>, kidNames: List<String>): List<ToneSpan> =
  spans.filter { s ->
    when {
      s.text.jsTrim().isEmpty() -> false
      s.kind == SpanKind.THREAT -> true
      // A span that holds no fact is kept; one that holds a fact is kept only if the rules find
      // heat in it.
      extractFacts(s.text, kidNames).isEmpty() -> true
      ruleTone(s.text).spans.isNotEmpty() -> true
      else -> false
    }
  }

/** Parse a model answer into a validated [ToneResult]; null when malformed. */
fun parseToneResult(o: JsonObject): ToneResult? {
  val level = ToneLevel.of(stringOrNull(o["level"])) ?: return null
  val spans = o["spans"] as? JsonArray ?: return null
  val rawSuggestion = o["suggestion"]
  val suggestion =
    if (isNullOrAbsent(rawSuggestion)) {
      ""
    } else {
      // A suggestion that is present but can't be read as a string rejects the whole answer,
      // unlike a bad span, which is only dropped.
      stringOrNull(rawSuggestion) ?: return null
    }
  return ToneResult(
    level = level,
    spans =
      spans.mapNotNull { el ->
        val s = el as? JsonObject ?: return@mapNotNull null
        val text = stringOrNull(s["text"]) ?: return@mapNotNull null
        val kind = SpanKind.of(stringOrNull(s["kind"])) ?: return@mapNotNull null
        ToneSpan(text, kind, stringOrNull(s["why"]) ?: "")
      },
    suggestion = suggestion,
  )
}

/**
 * The closed gate marks that no suggestion may be offered.
 */
private fun threatResult(draft: String): ToneCheck {
  val r = ruleTone(draft)
  return ToneCheck(
    level = ToneLevel.THREAT,
    spans = r.spans.map { ToneSpan(it.text, it.kind, it.why) },
    suggestion = "",
    located = r.spans,
    gate = GateResult(false, emptyList()),
  )
}

/** The quick pass, gated by `MODE_TONE_LIVE`. It never rewrites: it returns
 *  highlights only, with the same never-rewrite-a-threat rule as [checkTone]. */
suspend fun Router.quickTone(
  draft: String,
  kidNames: List<String>,
): AIResult<ToneCheck> {
  // Threat drafts are caught before the model is called, so they cost no latency and never leave
  // the device.
  val lexicon = config.threatLexicon()
  if (detectThreat(draft, lexicon).threat) {
    return AIResult(threatResult(draft), Source.RULES, 0, "none", null, "threat: never rewritten")
  }
  val r =
    runJson(
      CallSpec(
        feature = FeatureId.TONE,
        modeKey = ConfigKey.MODE_TONE_LIVE,
        modelKey = ConfigKey.MODEL_MAIN,
        // QUICK_TONE is a highlights-only output; any suggestion is blanked below.
        system = config.cfg(ConfigKey.PROMPT_TONE_QUICK),
        output = StructuredOutput.QUICK_TONE,
        maxOutputTokens = 250,
        uploadDescription = "the draft (${draft.length} characters)",
      ),
      "Message:\n$draft",
    )
  val obj = r.data ?: return r.withData(null)
  // Blanking the suggestion before parsing means a missing or odd suggestion field can't fail the
  // parse, and no rewrite can leak out of the quick pass.
  val result = parseToneResult(JsonObject(obj + ("suggestion" to JsonPrimitive("")))) ?: return r.withData(null)
  if (result.level == ToneLevel.THREAT) return r.withData(threatResult(draft))
  // A calm verdict shows no highlights, even if the model listed some.
  val spans = if (result.level == ToneLevel.CALM) emptyList() else heatSpans(result.spans, kidNames)
  return r.withData(ToneCheck(result.level, spans, "", locateSpans(draft, spans), GateResult(true, emptyList())))
}

/** Check a draft — a [ToneTrigger.PAUSE] or [ToneTrigger.SEND] check, or a
 *  [ToneTrigger.CONFIRM] re-check of the exact message about to go out. */
suspend fun Router.checkTone(
  draft: String,
  kidNames: List<String>,
  trigger: ToneTrigger,
): AIResult<ToneCheck> {
  val lexicon = config.threatLexicon()
  if (detectThreat(draft, lexicon).threat) {
    return AIResult(threatResult(draft), Source.RULES, 0, "none", null, "threat: never rewritten")
  }

  val spec =
    CallSpec(
      feature = FeatureId.TONE,
      modeKey =
        when (trigger) {
          ToneTrigger.PAUSE -> ConfigKey.MODE_TONE_LIVE
          ToneTrigger.SEND -> ConfigKey.MODE_TONE_SEND
          ToneTrigger.CONFIRM -> ConfigKey.MODE_TONE_CONFIRM
        },
      modelKey = ConfigKey.MODEL_MAIN,
      system = config.cfg(ConfigKey.PROMPT_TONE),
      output = StructuredOutput.TONE,
      maxOutputTokens = 600,
      uploadDescription =
        if (trigger == ToneTrigger.CONFIRM) "the message being sent (${draft.length} characters)"
        else "the draft (${draft.length} characters)",
    )
  val r = runJson(spec, "Message:\n$draft")
  val obj = r.data ?: return r.withData(null)
  val provisional = parseToneResult(obj) ?: return r.withData(null, "unreadable answer")
  var result =
    provisional.copy(spans = heatSpans(provisional.spans, kidNames), suggestion = cleanSuggestion(provisional.suggestion))

  // Defence in depth: even if the model didn't flag a threat, a rewrite
  // that lands in threat territory is discarded.
  if (result.level == ToneLevel.THREAT || detectThreat(result.suggestion, lexicon).threat) {
    val t = threatResult(draft)
    // Keeps the model's filtered spans but forces the threat level, an empty suggestion and a
    // closed gate.
    return r.withData(t.copy(spans = result.spans, located = locateSpans(draft, result.spans)))
  }
  if (result.level == ToneLevel.CALM) {
    return r.withData(ToneCheck(ToneLevel.CALM, emptyList(), "", emptyList(), GateResult(true, emptyList())))
  }

  val located = locateSpans(draft, result.spans)
  // A suggestion that only repeats the trimmed draft counts as no rewrite, so the gate is skipped.
  if (result.suggestion.isEmpty() || result.suggestion == draft.jsTrim()) {
    return r.withData(ToneCheck(result.level, result.spans, "", located, GateResult(true, emptyList())))
  }

  var gate = gateSuggestion(draft, result.suggestion, kidNames)
  if (gate.ok) {
    return r.withData(ToneCheck(result.level, result.spans, result.suggestion, located, gate))
  }

  // If the model dropped a fact, ask once more with the facts pinned.
  val mustKeep = extractFacts(draft, kidNames).map { it.raw }
  val second =
    runJson(spec, "Message:\n$draft\n\nThe rewrite must include each of these exactly: ${mustKeep.joinToString("; ")}.")
  // A malformed second answer gives null here, which cleanSuggestion turns into "", so it falls
  // through to the drop path below.
  val result2 = second.data?.let(::parseToneResult)
  val sugg2 = cleanSuggestion(result2?.suggestion)
  if (sugg2.isNotEmpty() && !detectThreat(sugg2, lexicon).threat) {
    gate = gateSuggestion(draft, sugg2, kidNames)
    if (gate.ok) {
      return AIResult(
        ToneCheck(result.level, result.spans, sugg2, located, gate),
        second.source,
        r.latencyMs + second.latencyMs,
        second.model,
        second.leftDevice,
        second.note,
      )
    }
  }
  // gate still holds the first check's result when the retry came back empty or threatening;
  // otherwise it holds the retry's failed check.
  val missing = gate.missing.joinToString(", ") { it.raw }
  return r.withData(
    ToneCheck(result.level, result.spans, "", located, gate),
    "suggestion dropped by the facts lock (missing $missing)",
  )
}

/** The rules-only pass: highlights from [ruleTone] without any model call. */
fun ruleHighlights(draft: String): ToneCheck {
  val r = ruleTone(draft)
  return ToneCheck(r.level, r.spans.map { ToneSpan(it.text, it.kind, it.why) }, "", r.spans, GateResult(true, emptyList()))
}
