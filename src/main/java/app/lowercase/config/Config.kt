package app.lowercase.config

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Single source of truth for every tunable: models, modes, thresholds, limits, timings, prompts and the opt-in
 * switch. Values come from an injected reader; when it returns nothing or an empty value, the in-memory
 * defaults are served.
 */
class Config(val defaults: Map<String, String>) {
    /**
     * Volatile so a reader swapped on one thread is seen by lookups on others.
     */
    @Volatile
    private var reader: (String) -> String? = { null }
    /**
     * Copy-on-write lets a callback unsubscribe itself while listeners are being notified.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    /**
     * Listeners run synchronously on the calling thread, after the new reader is in place.
     */
    fun setReader(next: (String) -> String?) {
        reader = next
        for (l in listeners) l()
    }

    /**
     * The returned function unregisters this callback.
     */
    fun onChange(cb: () -> Unit): () -> Unit {
        listeners.add(cb)
        return { listeners.remove(cb) }
    }

    /**
     * A null or empty reader value falls back to the default; no default gives "".
     */
    fun cfg(key: ConfigKey): String = reader(key.id)?.takeIf { it.isNotEmpty() } ?: (defaults[key.id] ?: "")

    /**
     * A non-numeric or non-finite reader value falls back to the default; an unparseable default
     * yields NaN.
     */
    fun cfgNum(key: ConfigKey): Double =
        cfg(key).trim().toDoubleOrNull()?.takeIf { it.isFinite() } ?: (defaults[key.id]?.trim()?.toDoubleOrNull() ?: Double.NaN)

    /**
     * Only "true", ignoring case and surrounding spaces, is true; "1" or "yes" are false.
     */
    fun cfgBool(key: ConfigKey): Boolean = cfg(key).trim().lowercase() == "true"

    companion object {
        /** Parse the bundled defaults JSON (a flat string-to-string object). */
        fun parseDefaults(json: String): Map<String, String> {
            val obj = Json.parseToJsonElement(json) as JsonObject
            return obj.entries.associate { (k, v) -> k to (v as JsonPrimitive).content }
        }
    }
}

private val PLACEHOLDER = Regex("""\{(\w+)\}""")

/** Minimal fill-in for prompt templates: `{key}` tokens replaced from `vars`. Unknown tokens survive verbatim so
 *  a missing variable is visible in the prompt. */
fun fill(template: String, vars: Map<String, String>): String =
    PLACEHOLDER.replace(template) { m -> vars[m.groupValues[1]] ?: m.value }
