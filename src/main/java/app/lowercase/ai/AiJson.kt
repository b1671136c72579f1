/*
 * Parses JSON found in text: stripFences removes one whole-text markdown fence, parseJsonObject
 * yields a JsonObject or null, and the accessors return null, false or empty on wrong types.
 */
package app.lowercase.ai

import app.lowercase.shared.jsRegex
import app.lowercase.shared.jsTrim
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

private val FENCED = jsRegex("```(?:json)?\\s*([\\s\\S]*?)\\s*```")

/** Strip a surrounding markdown code fence, if the whole trimmed text is one. */
fun stripFences(text: String): String {
    val t = text.jsTrim()
    val m = FENCED.matcher(t)
    // matches() needs the whole trimmed text to be one fenced block; a fence inside surrounding
    // prose leaves the text as is.
    return if (m.matches()) m.group(1) else t
}

/** Parse text as a JSON object, or null when it isn't one. */
fun parseJsonObject(text: String): JsonObject? =
    try {
        // Valid JSON arrays and primitives also give null through the safe cast.
        Json.parseToJsonElement(text) as? JsonObject
    } catch (e: SerializationException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    }

fun stringOrNull(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Quoted numbers such as "3" give null; a bare literal 3 gives 3.0.
 */
fun numberOrNull(e: JsonElement?): Double? =
    (e as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

fun JsonElement?.isTrue(): Boolean =
    (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true

fun isNullOrAbsent(e: JsonElement?): Boolean = e == null || e is JsonNull

/**
 * Non-string items and whitespace-only strings are dropped; a non-array gives an empty list.
 */
fun JsonElement?.nonBlankStrings(): List<String> =
    (this as? JsonArray)?.mapNotNull { stringOrNull(it)?.takeIf { s -> s.jsTrim().isNotEmpty() } }
        ?: emptyList()
