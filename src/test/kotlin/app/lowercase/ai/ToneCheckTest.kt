/*
 * Tests the tone checker. A rule pass catches threats before any model call. The model's JSON
 * answer is parsed into a level, spans and a suggestion. A facts lock keeps concrete details of
 * the draft in any rewrite: if the first suggestion loses a fact such as a day or time, checkTone
 * asks again with those facts listed in the prompt. If the second answer still misses one, the
 * suggestion is dropped. quickTone runs the same check but always leaves the suggestion empty.
 */
package app.lowercase.ai

import app.lowercase.shared.ToneLevel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ToneCheckTest {
    private val gateway = FakeGateway()
    private val router = Router(testConfig(), gateway, Receipts(), { true })

    /**
     * Queues a model answer in the tone-result JSON shape with one span of kind absolute. The span
     * text defaults to a word that appears in the drafts below.
     */
    private fun answer(level: String, suggestion: String, span: String = "always") =
        gateway.reply("""{"level":"$level","spans":[{"text":"$span","kind":"absolute","why":"w"}],"suggestion":"$suggestion"}""")

    @Test
    fun threatStopsBeforeTheModel() = runBlocking {
        // The threatening phrase is caught by rules, so the level is THREAT, the suggestion is
        // empty and the gateway sees no request.
        val r = router.checkTone("Pay me by Friday or you'll regret this", emptyList(), ToneTrigger.SEND)
        assertEquals(ToneLevel.THREAT, r.data?.level)
        assertEquals("", r.data?.suggestion)
        assertEquals(Source.RULES, r.source)
        assertTrue(gateway.requests.isEmpty())
    }

    @Test
    fun quickToneOnlyHighlights() = runBlocking {
        val threat = router.quickTone("Pay me by Friday or you'll regret this", emptyList())
        assertEquals(ToneLevel.THREAT, threat.data?.level)
        assertEquals("", threat.data?.suggestion)
        assertEquals(Source.RULES, threat.source)
        assertTrue(gateway.requests.isEmpty())
        // The span "always" is located in "You always forget pickup" at characters 4 to 10, with
        // the end exclusive.
        answer("tense", "Could we talk about pickup?")
        val r = router.quickTone("You always forget pickup", emptyList())
        assertEquals(ToneLevel.TENSE, r.data?.level)
        assertEquals("", r.data?.suggestion)
        assertEquals(listOf(4 to 10), r.data!!.located.map { it.start to it.end })
    }

    @Test
    fun calmAnswerHasNoHighlights() = runBlocking {
        answer("calm", "")
        val r = router.checkTone("Can we talk Friday?", emptyList(), ToneTrigger.SEND)
        assertEquals(ToneLevel.CALM, r.data?.level)
        assertTrue(r.data!!.spans.isEmpty())
    }

    @Test
    fun factsLockRetriesWithTheFactsPinned() = runBlocking {
        // Two answers are queued. The first suggestion drops both Friday and 5pm, so a retry runs,
        // and the retry's suggestion keeps both.
        answer("tense", "Could we talk about pickup?")
        answer("tense", "Could pickup be Friday at 5pm?")
        val r = router.checkTone("You always forget pickup Friday at 5pm", emptyList(), ToneTrigger.SEND)
        assertEquals("Could pickup be Friday at 5pm?", r.data?.suggestion)
        assertTrue(r.data!!.gate.ok)
        assertEquals(listOf(4 to 10), r.data!!.located.map { it.start to it.end })
        // The retry prompt ends with the facts listed in draft order, separated by semicolons.
        assertTrue(gateway.requests[1].prompt.endsWith("include each of these exactly: Friday; 5pm."))
    }

    @Test
    fun factsLockDropsASuggestionThatLosesFacts() = runBlocking {
        answer("tense", "Could we talk about pickup?")
        // Both suggestions miss 5pm, so the suggestion is emptied and the note names the missing
        // fact. The level is still reported.
        answer("tense", "Could pickup be Friday?")
        val r = router.checkTone("You always forget pickup Friday at 5pm", emptyList(), ToneTrigger.SEND)
        assertEquals("", r.data?.suggestion)
        assertEquals("suggestion dropped by the facts lock (missing 5pm)", r.note)
        assertEquals(ToneLevel.TENSE, r.data?.level)
    }

    @Test
    fun cleanAndParse() {
        // Surrounding spaces and quotes are removed. A suggestion with a bracketed placeholder or
        // a threat becomes an empty string.
        assertEquals("ok then", cleanSuggestion(" \"ok then\" "))
        assertEquals("", cleanSuggestion("Hi [name], see you"))
        assertEquals("", cleanSuggestion("Do it or you will regret it"))
        // Spans of an unknown kind are dropped and the rest kept, and a null suggestion becomes
        // empty.
        val parsed = parseToneResult(Json.parseToJsonElement(
            """{"level":"tense","spans":[{"text":"x","kind":"nope"},{"text":"always","kind":"absolute"}],"suggestion":null}""",
        ) as JsonObject)
        assertEquals(listOf("always"), parsed?.spans?.map { it.text })
        assertEquals("", parsed?.suggestion)
        // An unknown level or a suggestion that is not a string rejects the whole answer.
        assertNull(parseToneResult(Json.parseToJsonElement("""{"level":"loud","spans":[]}""") as JsonObject))
        assertNull(parseToneResult(Json.parseToJsonElement("""{"level":"calm","spans":[],"suggestion":3}""") as JsonObject))
    }
}
