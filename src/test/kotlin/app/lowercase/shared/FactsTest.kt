/*
 * Pins extractFacts and gateSuggestion by example: a message, with an optional list of known
 * names, goes in, and the facts found are compared as "kind:norm" strings in text order. Each test
 * covers one family of facts and the text that must yield none. factsLock checks that a rewrite
 * passes only while every fact of the original survives, and which facts are reported missing.
 */
package app.lowercase.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FactsTest {
    private fun keys(text: String, kids: List<String> = emptyList()) =
        extractFacts(text, kids).map { "${it.kind.id}:${it.norm}" }

    @Test
    fun money() {
        // Money is expected in cents: $1,250.50 gives 125050.
        assertEquals(listOf("money:125050", "money:150"), keys("It was $1,250.50 and 150 cents"))
        assertEquals(listOf("money:4000"), keys("40 bucks, I mean $40"))
        assertEquals(emptyList<String>(), keys("about 40 people"))
    }

    @Test
    fun dates() {
        // Dates keep only month and day, read month first: 7/4/2025 gives 07-04.
        assertEquals(listOf("date:03-05", "date:12-24", "date:07-04"), keys("March 5th, the 24th of December, 7/4/2025"))
        assertEquals(listOf("date:09"), keys("see you the 9th"))
        // Dates that cannot exist are expected to give nothing.
        assertEquals(emptyList<String>(), keys("Feb 30 or 2/29/23"))
    }

    @Test
    fun timesIncludingTheCorrection() {
        // The bare 8 after "not" takes the half of the day of the time it corrects: 20:00 here,
        // and 08:00 after 9am below.
        assertEquals(listOf("time:19:00", "time:20:00"), keys("pickup at 7pm, not 8"))
        assertEquals(listOf("time:08:00"), keys("9am, not 8").drop(1))
        assertEquals(listOf("time:12:00", "time:00:00", "time:17:30"), keys("noon, midnight, 17:30"))
        assertEquals(listOf("time:06:00"), keys("be there by 6"))
        assertEquals(emptyList<String>(), keys("at 5 minutes past"))
    }

    @Test
    fun weekdaysNamesAndPlaces() {
        // Weekdays normalize to three lowercase letters from full names, plurals or abbreviations;
        // lowercase "sun" is expected not to count.
        assertEquals(listOf("weekday:tue", "weekday:sat"), keys("Tuesdays and Sat, not the sun"))
        assertEquals(listOf("name:maya", "place:lincoln elementary", "weekday:mon"), keys("Maya is at Lincoln Elementary Monday", listOf(" Maya ")))
        // drop(1) removes Ed's name fact; nothing else is expected, not even from the "ed" inside
        // "slowed".
        assertEquals(emptyList<String>(), keys("Ed slowed down at home", listOf("Ed")).drop(1))
        assertEquals(listOf("place:dr. smith"), keys("going to Dr. Smith"))
    }

    @Test
    fun factsLock() {
        assertTrue(gateSuggestion("Pickup Friday at 5pm, $40", "Could we do Friday 5pm? It's $40.").ok)
        val dropped = gateSuggestion("Pickup Friday at 5pm", "Could we do pickup later?")
        assertFalse(dropped.ok)
        assertEquals(listOf("fri", "17:00"), dropped.missing.map { it.norm })
        // A bare hour may come back in its afternoon form; an explicit one may not.
        assertTrue(gateSuggestion("be there at 3", "please be there at 15:00").ok)
        assertFalse(gateSuggestion("be there at 3am", "please be there at 15:00").ok)
        // A day-only date is kept by a full date on that day.
        assertTrue(gateSuggestion("on the 5th", "on March 5").ok)
        // Places are expected to compare ignoring case and repeated spaces.
        assertTrue(gateSuggestion("at Lincoln Elementary", "meet at lincoln  elementary").ok)
        assertEquals(1, gateSuggestion("Friday", " ").missing.size)
    }
}
