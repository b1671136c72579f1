/*
 * Checks how Config answers from its parsed defaults versus a live reader. Unusable reader values
 * fall back to the default, booleans read true only from a trimmed, case-folded "true", and
 * onChange returns a function that unsubscribes.
 */
package app.lowercase.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest {
    @Test
    fun fallbacksAndFill() {
        val config = Config(Config.parseDefaults("""{"cloud_enabled": "TRUE ", "send_hold_ms": "900", "model_main": "m"}"""))
        assertTrue(config.cfgBool(ConfigKey.CLOUD_ENABLED))
        var changes = 0
        val off = config.onChange { changes++ }
        // Non-numeric and empty reader values fall back to the defaults. A boolean instead reads
        // any non-true value, such as "yes", as false.
        config.setReader { mapOf("send_hold_ms" to "fast", "model_main" to "", "cloud_enabled" to "yes")[it] }
        assertEquals(900.0, config.cfgNum(ConfigKey.SEND_HOLD_MS), 0.0)
        assertEquals("m", config.cfg(ConfigKey.MODEL_MAIN))
        assertEquals(false, config.cfgBool(ConfigKey.CLOUD_ENABLED))
        // A key with neither a reader value nor a default reads as NaN.
        assertTrue(config.cfgNum(ConfigKey.TONE_DEBOUNCE_MS).isNaN())
        // Only the first setReader is counted; after off() the second one does not reach the
        // listener.
        off()
        config.setReader { null }
        assertEquals(1, changes)
        // Placeholders with no value in the map are left as they are.
        assertEquals("hi Dan, {missing}", fill("hi {name}, {missing}", mapOf("name" to "Dan")))
    }
}
