package app.lowercase.ui

import app.lowercase.ai.AIResult
import app.lowercase.ai.Source
import app.lowercase.ai.ToneCheck
import app.lowercase.ai.ruleHighlights
import app.lowercase.data.Assist
import app.lowercase.data.CheckedBy
import app.lowercase.shared.LocatedSpan
import app.lowercase.shared.SpanKind
import app.lowercase.shared.ToneLevel
import app.lowercase.shared.detectThreat
import app.lowercase.shared.extractFacts
import app.lowercase.shared.jsTrim

/**
 * The composer's behaviour, as pure functions over [ComposerState].
 *
 *  - a version steps on every draft change, so a stale in-flight check can't bind
 *    a suggestion to text it never reviewed;
 *  - the assist lifecycle none → accepted → edited-after-accept;
 *  - the send plan forces a check first ([SendStep.CheckFirst]) when the on-device model
 *    isn't ready and nothing was composed in-app;
 *  - send re-checks the exact draft about to be written.
 */
object ComposerLogic {

  /** A keystroke: re-derive the rule highlights, drop the held suggestion, mark an accepted
   *  rewrite as edited and step the version. */
  fun edit(s: ComposerState, draft: String): ComposerState {
    // A blank or whitespace-only draft gets no highlights, so liveSource goes back to null instead
    // of claiming a rules read.
    val rules = if (draft.jsTrim().isEmpty()) null else ruleHighlights(draft)
    // Only ACCEPTED moves, to EDITED; NONE and EDITED carry over, so any typing after accepting
    // counts as an edit.
    val assist = if (s.assist == Assist.ACCEPTED) Assist.EDITED else s.assist
    return s.copy(
      draft = draft,
      stage = ComposerStage.IDLE,
      live = rules,
      liveSource = if (rules != null) Source.RULES else null,
      liveLatencyMs = null,
      liveModel = null,
      suggestion = null,
      note = null,
      assist = assist,
      version = s.version + 1,
      error = null,
      secondOpinion = if (draft.jsTrim().isEmpty()) false else s.secondOpinion,
    )
  }

  /** Is this live read one the background pipeline should fire? */
  fun wantsLiveCheck(
    draft: String,
    deviceReady: Boolean,
    lexicon: List<String>,
  ): Boolean {
    if (!deviceReady) return false
    if (draft.jsTrim().isEmpty()) return false
    // A draft the lexicon flags never goes to the live model.
    if (detectThreat(draft, lexicon).threat) return false
    return true
  }

  /** Record that a live check is in flight, if the draft hasn't moved on. */
  fun liveStarted(s: ComposerState, version: Int): ComposerState {
    // A start for an older version is dropped, so a stale call can't mark a newer draft as
    // suggesting.
    if (s.version != version) return s
    return s.copy(stage = ComposerStage.SUGGESTING)
  }

  /** Apply a finished live check iff the draft (version) hasn't moved since it started. */
  fun liveFinished(s: ComposerState, version: Int, r: AIResult<ToneCheck>): ComposerState {
    // A result for an older version is discarded whole, even a good one; the next edit fires its
    // own check.
    if (s.version != version) return s
    val v = r.data
    if (v == null) {
      // A failed read falls back to the rule highlights of the current text.
      return s.copy(
        stage = ComposerStage.IDLE,
        live = ruleHighlights(s.draft),
        liveSource = Source.RULES,
        liveLatencyMs = null,
        liveModel = null,
        note = r.note,
      )
    }
    return s.copy(
      stage = ComposerStage.IDLE,
      live = v,
      liveSource = r.source,
      liveLatencyMs = r.latencyMs,
      liveModel = r.model,
      suggestion = if (v.suggestion.isNotEmpty()) v else null,
      suggestionSource = r.source,
      suggestionLatencyMs = r.latencyMs,
      suggestionModel = r.model,
      note = r.note,
    )
  }

  /** Accept the held rewrite: draft := rewrite, assist := ACCEPTED, version bump. */
  fun accept(s: ComposerState): ComposerState {
    // With nothing held, accept returns the state unchanged.
    val rewrite = s.suggestion ?: return s
    return s.copy(draft = rewrite.suggestion, live = null, assist = Assist.ACCEPTED,
      version = s.version + 1, suggestion = null)
  }

  /** Dismiss drops the suggestion and remembers the trimmed draft it was dismissed for. */
  fun dismiss(s: ComposerState): ComposerState = s.copy(
    suggestion = null,
    kept = s.draft.jsTrim(),
  )

  /** Whether the send pipeline should take a second opinion on a fresh on-device objection. */
  fun needsSecondOpinion(
    s: ComposerState,
    deviceReady: Boolean,
    enabled: Boolean,
    force: Boolean,
  ): Boolean {
    // Without any live read there is nothing to second-guess.
    val live = s.live ?: return false
    return enabled && deviceReady && !force
      && s.kept != s.draft.jsTrim()
      && s.assist == Assist.NONE
      && s.liveSource == Source.ON_DEVICE
      && live.level != ToneLevel.CALM
  }

  /**
   * The full send decision. Empty/busy states skip; an unready on-device model checks first;
   * then a fresh on-device objection asks for a second opinion; a threat holds; otherwise write.
   */
  fun planSend(
    s: ComposerState,
    deviceReady: Boolean,
    force: Boolean = false,
    secondOpinion: Boolean = false,
  ): SendStep {
    val text = s.draft.jsTrim()
    if (text.isEmpty() || s.writing) return SendStep.Skip
    // A send check or confirmation already in flight makes a repeat tap a no-op.
    if (s.stage == ComposerStage.CHECKING_SEND || s.stage == ComposerStage.CONFIRMING) {
      return SendStep.Skip
    }

    // An accepted or edited rewrite skips the forced check, since that text came from the model.
    if (!force && !deviceReady && s.assist == Assist.NONE) return SendStep.CheckFirst

    // This runs before the threat hold, so a fresh on-device objection is confirmed before it can
    // hold the send.
    if (needsSecondOpinion(s, deviceReady, secondOpinion, force)) {
      return SendStep.Confirm
    }

    // Forcing writes even over a threat on screen.
    if (!force && s.isThreat) return SendStep.Held

    return SendStep.Write(text = text, assist = s.assist, checkedBy = checkedByOf(s))
  }

  /**
   * DEVICE_THEN_CLOUD needs a live read to follow up on; a flag left over with no live source
   * falls back to the plain mapping.
   */
  private fun checkedByOf(s: ComposerState): CheckedBy =
    if (s.secondOpinion && s.liveSource != null) {
      CheckedBy.DEVICE_THEN_CLOUD
    } else {
      CheckedBy.from(s.liveSource)
    }

  /** The second-opinion read was bound; the version steps as in [checkStarted]. */
  fun confirmStarted(s: ComposerState): ComposerState =
    s.copy(stage = ComposerStage.CONFIRMING, version = s.version + 1, error = null)

  /**
   * A second-opinion read finished. A cloud read or a threat decides: a threat holds, a
   * non-calm rewrite is held as a suggestion, anything else writes. Without such a read, a
   * threat already on screen holds and the draft otherwise writes.
   */
  fun confirmFinished(
    s: ComposerState,
    version: Int,
    r: AIResult<ToneCheck>?,
  ): Pair<ComposerState, SendStep> {
    // A stale answer changes nothing and sends nothing.
    if (s.version != version) return s to SendStep.Skip
    val draft = s.draft.jsTrim()
    val v = r?.data
    // An on-device read only decides when it finds a threat; any other result falls through to
    // what is already on screen.
    if (r != null && v != null && (r.source == Source.IN_CLOUD || v.level == ToneLevel.THREAT)) {
      val fromCloud = r.source == Source.IN_CLOUD
      if (v.level == ToneLevel.THREAT) {
        return s.copy(stage = ComposerStage.IDLE, live = v, liveSource = r.source,
          liveLatencyMs = r.latencyMs, liveModel = r.model, suggestion = null,
          secondOpinion = fromCloud) to SendStep.Held
      }
      if (v.level != ToneLevel.CALM && v.suggestion.isNotEmpty()) {
        return s.copy(
          stage = ComposerStage.IDLE, live = v, liveSource = r.source,
          liveLatencyMs = r.latencyMs, liveModel = r.model,
          suggestion = v, suggestionSource = r.source,
          suggestionLatencyMs = r.latencyMs, suggestionModel = r.model,
          note = "second opinion: the cloud model reads it the same way",
          secondOpinion = true,
        ) to SendStep.Held
      }
      // Writing is set here, so planSend skips any further tap while the write runs.
      return s.copy(stage = ComposerStage.IDLE, writing = true,
        secondOpinion = true) to SendStep.Write(text = draft, assist = s.assist,
        checkedBy = CheckedBy.DEVICE_THEN_CLOUD)
    }
    // No deciding read came back, so a threat already shown still holds.
    if (s.isThreat) {
      return s.copy(stage = ComposerStage.IDLE) to SendStep.Held
    }
    return s.copy(stage = ComposerStage.IDLE, writing = true) to SendStep.Write(text = draft,
      assist = s.assist, checkedBy = CheckedBy.from(s.liveSource))
  }

  /** The send check was bound; stamp the version so a stale result is ignored. */
  fun checkStarted(s: ComposerState): ComposerState =
    s.copy(stage = ComposerStage.CHECKING_SEND, version = s.version + 1, error = null)

  /**
   * The check answered. If it hasn't moved on (version), decide: a threat or a rewrite holds,
   * calm writes; a null result (failed/timed out) writes.
   */
  fun checkFinished(
    s: ComposerState,
    version: Int,
    r: AIResult<ToneCheck>?,
  ): Pair<ComposerState, SendStep> {
    if (s.version != version) return s to SendStep.Skip
    val v = r?.data
    // A failed or timed-out check doesn't block the send; it writes with whatever live source was
    // on screen.
    if (r == null || v == null) {
      return s.copy(stage = ComposerStage.IDLE, writing = true) to SendStep.Write(
        text = s.draft.jsTrim(),
        assist = s.assist,
        checkedBy = CheckedBy.from(s.liveSource),
      )
    }
    // A rewrite holds the send even when the level is calm.
    if (v.level == ToneLevel.THREAT || v.suggestion.isNotEmpty()) {
      return s.copy(
        stage = ComposerStage.IDLE,
        live = v,
        liveSource = r.source,
        liveLatencyMs = r.latencyMs,
        liveModel = r.model,
        suggestion = if (v.suggestion.isNotEmpty()) v else null,
        suggestionSource = r.source,
        suggestionLatencyMs = r.latencyMs,
        suggestionModel = r.model,
      ) to SendStep.Held
    }
    // CheckedBy comes from this check's source, not the earlier live read.
    return s.copy(stage = ComposerStage.IDLE, writing = true) to SendStep.Write(
      text = s.draft.jsTrim(),
      assist = s.assist,
      checkedBy = CheckedBy.from(r.source),
    )
  }

  /** The write began: the surfaces go inert and any earlier failure is cleared. */
  fun writeStarted(s: ComposerState): ComposerState =
    s.copy(writing = true, error = null)

  /** Clean handoff to the platform: screen reset, version bumped. */
  fun written(s: ComposerState): ComposerState =
    ComposerState(version = s.version + 1)

  /** The write failed: show the message, keep the draft so the user may retry. */
  fun writeFailed(s: ComposerState, message: String): ComposerState =
    s.copy(stage = ComposerStage.IDLE, writing = false, error = message)
}

// Merges tone spans and fact marks, keeping the earliest (then longest) of any overlapping marks.
fun draftMarks(text: String, located: List<LocatedSpan>, kidNames: List<String>): List<Mark> {
    // Every span kind except THREAT is shown as HEAT; fact marks join the same pool.
    val live = located.map { Mark(it.start, it.end, if (it.kind == SpanKind.THREAT) MarkKind.THREAT else MarkKind.HEAT) } +
        factMarks(text, kidNames)
    val out = ArrayList<Mark>()
    var at = 0
    // Ordered by start, then longest first, so (2,8), (2,5), (6,9) keeps only (2,8): the others
    // begin before at = 8.
    for (m in live.sortedWith(compareBy(Mark::start).thenByDescending(Mark::end))) {
        // Empty marks and marks past the end of the text are dropped without moving at.
        if (m.start >= at && m.end <= text.length && m.start < m.end) { out += m; at = m.end }
    }
    return out
}

fun factMarks(text: String, kidNames: List<String>): List<Mark> {
    val out = ArrayList<Mark>(); var from = 0
    for (f in extractFacts(text, kidNames)) {
        // An empty raw would match at every position, so it gets no mark.
        if (f.raw.isEmpty()) continue
        // Search after the previous fact first, then fall back to the whole text.
        val at = text.indexOf(f.raw, from).let { if (it >= 0) it else text.indexOf(f.raw) }
        if (at >= 0) { out += Mark(at, at + f.raw.length, MarkKind.FACT); from = at + f.raw.length }
    }
    return out
}

fun kindLabel(kind: SpanKind): String = when (kind) {
    SpanKind.THREAT -> "threat"
    SpanKind.BLAME -> "blame"
    SpanKind.INSULT -> "insult"
    SpanKind.OLD_GRIEVANCE -> "old grievance"
    SpanKind.ABSOLUTE -> "always / never"
    SpanKind.SARCASM -> "sarcasm"
    SpanKind.SHOUTING -> "shouting"
}

fun composerStatus(stage: ComposerStage, deviceReady: Boolean): String = when (stage) {
    ComposerStage.IDLE -> if (deviceReady) "checks as you type \u00b7 on this device" else "rules while you type \u00b7 one check when you send"
    ComposerStage.SUGGESTING -> "writing a calmer version \u00b7 on this device"
    ComposerStage.CONFIRMING -> "Gemini Nano flagged this \u00b7 second opinion \u00b7 cloud"
    ComposerStage.CHECKING_SEND -> "checking before sending \u00b7 cloud"
}
