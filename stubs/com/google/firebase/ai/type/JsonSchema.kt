// Stand-in for firebase-ai's JsonSchema (see ../FirebaseAI.kt): the builders the *GeneratedSchema.kt
// files call, and fill(), the plainest value that matches a schema, which the stand-in model answers.
package com.google.firebase.ai.type

import kotlin.reflect.KClass
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class JsonSchema<T : Any> internal constructor(
    val type: String,
    val clazz: KClass<T>,
    val description: String?,
    val nullable: Boolean,
    val title: String?,
    val properties: Map<String, JsonSchema<*>> = emptyMap(),
    val items: JsonSchema<*>? = null,
    val enum: List<String>? = null,
) {
    /** An enumeration takes its first value, a nullable field null, a string "", a number 0, an array none, a boolean false. */
    fun fill(): JsonElement = when {
        enum != null -> JsonPrimitive(enum.first())
        nullable -> JsonNull
        type == "object" -> JsonObject(properties.mapValues { it.value.fill() })
        type == "array" -> JsonArray(emptyList())
        type == "string" -> JsonPrimitive("")
        type == "boolean" -> JsonPrimitive(false)
        else -> JsonPrimitive(0)
    }

    companion object {
        fun <T : Any> obj(
            properties: Map<String, JsonSchema<*>>, clazz: KClass<T>,
            description: String? = null, nullable: Boolean = false, title: String? = null,
        ) = JsonSchema("object", clazz, description, nullable, title, properties = properties)

        fun <T : Any> array(items: JsonSchema<T>, description: String? = null, nullable: Boolean = false, title: String? = null) =
            JsonSchema("array", List::class, description, nullable, title, items = items)

        fun string(description: String? = null, nullable: Boolean = false, title: String? = null) =
            JsonSchema("string", String::class, description, nullable, title)

        fun enumeration(values: List<String>, description: String? = null, nullable: Boolean = false, title: String? = null) =
            JsonSchema("string", String::class, description, nullable, title, enum = values)

        fun numDouble(description: String? = null, nullable: Boolean = false, title: String? = null) =
            JsonSchema("number", Double::class, description, nullable, title)

        fun boolean(description: String? = null, nullable: Boolean = false, title: String? = null) =
            JsonSchema("boolean", Boolean::class, description, nullable, title)
    }
}
