/*
 * Builds the bot's next chat message by sending the recent thread to a cloud model, then cleaning
 * and screening the reply. Every path (blocked, success, failure) builds an AIResult and records
 * it under FeatureId.BOT with the requested mode before returning it.
 */
package app.lowercase.ai

import app.lowercase.config.ConfigKey
import app.lowercase.shared.Seat
import app.lowercase.shared.detectThreat
import app.lowercase.shared.jsRegex
import app.lowercase.shared.jsTrim
import java.util.concurrent.CancellationException
import java.util.regex.Pattern

private const val FALLBACK = "Fine. Let me check and get back to you."

/**
 * Matches a leading "dan:" label in any case, along with the whitespace after it.
 */
private val SPEAKER_PREFIX: Pattern = jsRegex("^dan:\\s*", ignoreCase = true)
/**
 * Matches a quote only at the very start or end, so quotes inside the text survive.
 */
private val WRAPPING_QUOTES: Pattern = jsRegex("^\"|\"$")

/** Writes Dan the bot's next message from the demo thread. */
suspend fun Router.danReply(thread: List<ThreadLine>): AIResult<String> {
    val requested = requestedMode(ConfigKey.MODE_BOT)
    // A non-null block reason returns a rules-sourced result with no data, without calling the
    // model.
    cloudBlocked()?.let { blocked ->
        val result = AIResult<String>(
            data = null, source = Source.RULES, latencyMs = 0, model = "none",
            leftDevice = null, note = "$blocked: Dan is away",
        )
        record(FeatureId.BOT, requested, result)
        return result
    }

    val model = config.cfg(ConfigKey.MODEL_LITE)
    // Only the last 12 lines are sent; seat A is labeled Maya and every other seat Dan.
    val transcript = thread.takeLast(12).joinToString("\n") { line ->
        "${if (line.seat == Seat.A) "Maya" else "Dan"}: ${line.text}"
    }

    val t0 = now()
    return try {
        val reply = gateway.generate(
            ModelRequest(
                feature = FeatureId.BOT,
                mode = RequestedMode.ONLY_IN_CLOUD,
                modelName = model,
                system = config.cfg(ConfigKey.PROMPT_BOT),
                prompt = "$transcript\n\nWrite Dan's next message.",
                output = null,
                maxOutputTokens = 600,
            ),
        )
        // Trim, then strip the label, then the quotes: ' Dan: "hi" ' becomes 'hi'.
        val cleaned = WRAPPING_QUOTES.matcher(
            SPEAKER_PREFIX.matcher(reply.text.jsTrim()).replaceFirst(""),   // output hygiene: drop a stray "Dan:" label
        ).replaceAll("")                                                    // drop wrapping quotes if the model added them
        val text = when {
            // Empty output and a threat-lexicon hit both fall back to the canned message.
            cleaned.isEmpty() -> FALLBACK
            detectThreat(cleaned, config.threatLexicon()).threat -> FALLBACK
            else -> cleaned
        }
        val result = AIResult(
            data = text.take(600), source = Source.IN_CLOUD, latencyMs = now() - t0,
            model = model, leftDevice = "the demo thread (to write Dan’s reply)",
        )
        record(FeatureId.BOT, requested, result, reply.usage)
        result
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Any other error yields null data with a short note, and is still recorded.
        val result = AIResult<String>(
            data = null, source = Source.IN_CLOUD, latencyMs = now() - t0,
            model = model, leftDevice = null, note = shortError(e),
        )
        record(FeatureId.BOT, requested, result)
        result
    }
}
