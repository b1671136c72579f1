/*
 * Pins ComposerLogic by stepping a ComposerState through edits, tone checks and sends. Each
 * finishing call is given the draft version its check started from, and a result for an older
 * version is dropped. planSend turns the state and flags into a SendStep: write with who checked
 * it, confirm, check first, hold with a suggestion, or skip. The cases cover when an on-device
 * objection earns a second opinion, how an accepted suggestion is recorded, and that a failed
 * check still writes.
 */
package app.lowercase.ui

import app.lowercase.ai.AIResult
import app.lowercase.ai.Source
import app.lowercase.ai.ToneCheck
import app.lowercase.data.Assist
import app.lowercase.data.CheckedBy
import app.lowercase.shared.GateResult
import app.lowercase.shared.ToneLevel
import org.junit.Assert.assertEquals
import org.junit.Test

class ComposerLogicTest {
    /**
     * A ToneCheck at the given level whose gate passes with nothing missing.
     */
    private fun check(level: ToneLevel, suggestion: String = "") = ToneCheck(level, emptyList(), suggestion, emptyList(), GateResult(true, emptyList()))
    private fun result(v: ToneCheck?, source: Source) = AIResult(v, source, 10, "m", null)

    @Test
    fun aFreshOnDeviceObjectionGetsASecondOpinion() {
        var s = ComposerLogic.edit(ComposerState(), "You always forget")
        s = ComposerLogic.liveFinished(s, s.version, result(check(ToneLevel.TENSE), Source.ON_DEVICE))
        // A TENSE on-device verdict asks for confirmation only when secondOpinion is on and the
        // device is ready; without the device, a full check comes first.
        assertEquals(SendStep.Confirm, ComposerLogic.planSend(s, deviceReady = true, secondOpinion = true))
        assertEquals(SendStep.Write("You always forget", Assist.NONE, CheckedBy.ON_DEVICE), ComposerLogic.planSend(s, deviceReady = true))
        assertEquals(SendStep.CheckFirst, ComposerLogic.planSend(s, deviceReady = false, secondOpinion = true))

        s = ComposerLogic.confirmStarted(s)
        val (held, step) = ComposerLogic.confirmFinished(s, s.version, result(check(ToneLevel.TENSE, "Could you remember?"), Source.IN_CLOUD))
        assertEquals(SendStep.Held, step)
        assertEquals("Could you remember?", held.suggestion?.suggestion)
        val (_, calm) = ComposerLogic.confirmFinished(s, s.version, result(check(ToneLevel.CALM), Source.IN_CLOUD))
        // A CALM verdict from the cloud writes the draft, crediting both checks.
        assertEquals(SendStep.Write("You always forget", Assist.NONE, CheckedBy.DEVICE_THEN_CLOUD), calm)
        assertEquals(SendStep.Skip, ComposerLogic.confirmFinished(s, s.version - 1, null).second)

        // Dismissed for this exact draft: no second opinion is asked again.
        val kept = ComposerLogic.dismiss(held)
        assertEquals(null, kept.suggestion)
        // The send writes without confirming and still credits both checks.
        assertEquals(SendStep.Write("You always forget", Assist.NONE, CheckedBy.DEVICE_THEN_CLOUD), ComposerLogic.planSend(kept, true, secondOpinion = true))
    }

    @Test
    fun aUsedSuggestionIsAcceptedThenEdited() {
        var s = ComposerLogic.edit(ComposerState(), "You never pay")
        s = ComposerLogic.checkStarted(s)
        val (held, step) = ComposerLogic.checkFinished(s, s.version, result(check(ToneLevel.TENSE, "Can you pay?"), Source.IN_CLOUD))
        assertEquals(SendStep.Held, step)
        val used = ComposerLogic.accept(held)
        assertEquals(listOf("Can you pay?", Assist.ACCEPTED), listOf(used.draft, used.assist))
        assertEquals(SendStep.Write("Can you pay?", Assist.ACCEPTED, CheckedBy.IN_CLOUD), ComposerLogic.planSend(used, deviceReady = false))
        // Editing an accepted suggestion downgrades its assist to EDITED.
        assertEquals(Assist.EDITED, ComposerLogic.edit(used, "Can you pay today?").assist)
        // A live result for an older draft is dropped; a failed check still writes.
        assertEquals(held, ComposerLogic.liveFinished(held, held.version - 1, result(check(ToneLevel.HOSTILE), Source.ON_DEVICE)))
        // A null result writes the draft as checked by RULES alone.
        assertEquals(SendStep.Write("You never pay", Assist.NONE, CheckedBy.RULES), ComposerLogic.checkFinished(s, s.version, null).second)
        assertEquals(SendStep.Skip, ComposerLogic.planSend(ComposerLogic.edit(s, "  "), deviceReady = true))
    }
}
