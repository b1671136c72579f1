/*
 * Pins the rule-based tone reader by example: ruleTone gives a level with the spans behind it,
 * detectThreat gives a threat flag, and locateSpans maps span texts onto offsets in the message.
 * The cases fix which wording reaches each level, what counts as shouting, and that a threat comes
 * first.
 */
package app.lowercase.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ToneTest {
    private fun kinds(text: String) = ruleTone(text).spans.map { it.kind }

    @Test
    fun levels() {
        assertEquals(ToneLevel.CALM, ruleTone("Can we swap Friday?").level)
        assertEquals(ToneLevel.TENSE, ruleTone("You always forget").level)
        assertEquals(ToneLevel.HOSTILE, ruleTone("You're useless").level)
        // Two milder cues together are expected to reach HOSTILE.
        assertEquals(ToneLevel.HOSTILE, ruleTone("You always do this, it's your fault").level)
        assertEquals(listOf(SpanKind.SARCASM), kinds("Nice job."))
        assertEquals(listOf(SpanKind.OLD_GRIEVANCE), kinds("just like last year"))
    }

    @Test
    fun shouting() {
        assertEquals(listOf(SpanKind.SHOUTING), kinds("I AM DONE"))
        // Short capitalized words, an acronym and "??" are expected not to count as shouting.
        assertEquals(emptyList<SpanKind>(), kinds("I AM here ASAP??"))
        val spans = ruleTone("DON'T be late!!").spans
        assertEquals(listOf("DON'T", "!!"), spans.map { it.text })
        assertEquals(ToneLevel.TENSE, ruleTone("ok?!").level)
    }

    @Test
    fun threatsOnCurlyQuotesWinOverOtherSpans() {
        val r = ruleTone("You\u2019ll regret this, idiot")
        assertEquals(ToneLevel.THREAT, r.level)
        assertEquals("You\u2019ll regret this", r.spans.first().text)
        assertEquals(listOf(SpanKind.THREAT, SpanKind.INSULT), r.spans.map { it.kind })
        assertTrue(detectThreat("Do it, or else").threat)
        assertEquals(false, detectThreat("or else we can meet Sunday").threat)
        // Extra phrases are expected to match as literal text, an unbalanced parenthesis included.
        assertTrue(detectThreat("pay up(", listOf("pay up(")).threat)
    }

    @Test
    fun locateSpans() {
        val text = "You ALWAYS do this. You always do."
        val spans = locateSpans(text, listOf(
            ToneSpan("you always", SpanKind.ABSOLUTE, "why"),
            ToneSpan(" you always ", SpanKind.ABSOLUTE, "why"),
            ToneSpan("always do", SpanKind.ABSOLUTE, "why"),
            ToneSpan("missing", SpanKind.BLAME, "why"),
        ))
        // Matching ignores case and outer spaces, and a repeated text takes its next occurrence.
        // Texts that overlap an earlier span or are absent are dropped.
        assertEquals(listOf(0 to 10, 20 to 30), spans.map { it.start to it.end })
        assertEquals("You ALWAYS", spans[0].text)
    }
}
