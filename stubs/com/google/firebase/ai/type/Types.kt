// Stand-in for firebase-ai's com.google.firebase.ai.type (see ../FirebaseAI.kt): the request and
// response types the app builds and reads, no more.
package com.google.firebase.ai.type

import android.graphics.Bitmap
import com.google.firebase.ai.InferenceSource
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
annotation class PublicPreviewAPI

interface Part
class TextPart(val text: String) : Part
class ImagePart(val image: Bitmap) : Part
class FunctionResponsePart(val name: String, val response: JsonObject, val id: String? = null) : Part
class FunctionCallPart(val name: String, val args: Map<String, JsonElement>, val id: String? = null) : Part

class Content(val role: String?, val parts: List<Part>) {
    class Builder(private val role: String?) {
        private val parts = mutableListOf<Part>()
        fun addText(text: String) = apply { parts += TextPart(text) }
        fun addImage(image: Bitmap) = apply { parts += ImagePart(image) }
        fun addPart(part: Part) = apply { parts += part }
        fun build() = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content = Content.Builder(role).apply(init).build()

enum class ThinkingLevel { MINIMAL, LOW, MEDIUM, HIGH }

class ThinkingConfig(val thinkingLevel: ThinkingLevel?) {
    class Builder { var thinkingLevel: ThinkingLevel? = null }
}

fun thinkingConfig(init: ThinkingConfig.Builder.() -> Unit) = ThinkingConfig(ThinkingConfig.Builder().apply(init).thinkingLevel)

/**
 * This stub keeps only maxOutputTokens and thinkingConfig. The library's config also carries
 * settings such as temperature, which have no field here.
 */
class GenerationConfig(val maxOutputTokens: Int?, val thinkingConfig: ThinkingConfig?) {
    class Builder {
        var maxOutputTokens: Int? = null
        var thinkingConfig: ThinkingConfig? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig.Builder().apply(init).let { GenerationConfig(it.maxOutputTokens, it.thinkingConfig) }

class RequestOptions(val timeoutInMillis: Long = 180_000L)

class Schema private constructor(val type: String) {
    companion object {
        fun str(): Schema = Schema("string")
    }
}

class FunctionDeclaration(
    val name: String,
    val description: String,
    val parameters: Map<String, Schema>,
    val optionalParameters: List<String> = emptyList(),
)

class Tool private constructor(val functionDeclarations: List<FunctionDeclaration>) {
    companion object {
        fun functionDeclarations(declarations: List<FunctionDeclaration>): Tool = Tool(declarations)
    }
}

class UsageMetadata(val promptTokenCount: Int, val candidatesTokenCount: Int?, val thoughtsTokenCount: Int)

class GenerateContentResponse(
    val text: String?,
    val inferenceSource: InferenceSource,
    val usageMetadata: UsageMetadata?,
    val functionCalls: List<FunctionCallPart>,
)

/** A structured answer: the response, and its text decoded as the schema's class. */
class GenerateObjectResponse<T : Any>(val response: GenerateContentResponse, private val schema: JsonSchema<T>) {
    @OptIn(InternalSerializationApi::class)
    fun getObject(): T? = response.text?.let { runCatching { Json.decodeFromString(schema.clazz.serializer(), it) }.getOrNull() }
}
