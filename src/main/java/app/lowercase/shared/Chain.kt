package app.lowercase.shared

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** One canonical string of a message's chained fields: a JSON array, so no two field sets share it. */
fun canonicalMessage(authorSeat: Seat, kind: String, text: String, refId: String?, createdAtMillis: Long): String =
    JsonArray(listOf(JsonPrimitive(authorSeat.id), JsonPrimitive(kind), JsonPrimitive(text), JsonPrimitive(refId), JsonPrimitive(createdAtMillis))).toString()

/** Lowercase hex SHA-256 of the previous link's hash followed by this message's canonical string. */
fun chainHash(prevHash: String, canonical: String): String =
    MessageDigest.getInstance("SHA-256").digest((prevHash + canonical).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
