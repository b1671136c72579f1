// Stand-in for firebase-ai's GenerativeModel, Chat and OnDeviceExtension (see FirebaseAI.kt). The model
// is a plain stand-in: a text reply is the last line of the last user text, a structured reply fills the
// requested schema with its plainest values; it answers on the device when the mode allows it and the
// on-device model is available, else in the cloud. It calls no tools.
package com.google.firebase.ai

import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerateObjectResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.JsonSchema
import com.google.firebase.ai.type.PublicPreviewAPI
import com.google.firebase.ai.type.TextPart
import com.google.firebase.ai.type.UsageMetadata
import com.google.firebase.ai.type.content
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GenerativeModel internal constructor(
    private val ai: FirebaseAI,
    val modelName: String,
    private val config: GenerationConfig?,
    private val system: Content?,
    private val onDevice: OnDeviceConfig,
) {
    @PublicPreviewAPI
    val onDeviceExtension: OnDeviceExtension? = OnDeviceExtension(ai)

    suspend fun generateContent(prompt: Content): GenerateContentResponse = answer(listOf(prompt), null)

    suspend fun <T : Any> generateObject(schema: JsonSchema<T>, prompt: Content): GenerateObjectResponse<T> =
        GenerateObjectResponse(answer(listOf(prompt), schema.fill().toString()), schema)

    fun startChat(history: List<Content> = emptyList()): Chat = Chat(this, history)

    internal fun answer(turns: List<Content>, structured: String?): GenerateContentResponse {
        val available = ai.deviceModel == OnDeviceModelStatus.AVAILABLE
        val source = when (onDevice.mode) {
            InferenceMode.ONLY_ON_DEVICE ->
                if (available) InferenceSource.ON_DEVICE else throw IllegalStateException("on-device model is not available")
            InferenceMode.PREFER_ON_DEVICE -> if (available) InferenceSource.ON_DEVICE else InferenceSource.IN_CLOUD
            else -> InferenceSource.IN_CLOUD
        }
        val lastUser = turns.lastOrNull { it.role == "user" }?.texts().orEmpty()
        var text = structured ?: lastUser.lines().lastOrNull { it.isNotBlank() }.orEmpty().trim()
        val cap = config?.maxOutputTokens
        if (structured == null && cap != null) text = words(text).take(cap).joinToString(" ")
        val inWords = (listOfNotNull(system) + turns).sumOf { words(it.texts()).size }
        return GenerateContentResponse(text, source, UsageMetadata(inWords, words(text).size, 0), emptyList())
    }

    private fun words(s: String) = s.split(Regex("\\s+")).filter { it.isNotEmpty() }

    private fun Content.texts() = parts.filterIsInstance<TextPart>().joinToString("\n") { it.text }
}

/** A multi-turn chat: each message is answered with the history so far. */
class Chat internal constructor(private val model: GenerativeModel, history: List<Content>) {
    val history: MutableList<Content> = history.toMutableList()

    suspend fun sendMessage(text: String): GenerateContentResponse = sendMessage(content { addText(text) })

    suspend fun sendMessage(prompt: Content): GenerateContentResponse {
        val reply = model.answer(history + prompt, null)
        history += prompt
        history += content(role = "model") { addText(reply.text.orEmpty()) }
        return reply
    }
}

/** The on-device model's controls: its status, a warm-up, and its download. */
@PublicPreviewAPI
class OnDeviceExtension internal constructor(private val ai: FirebaseAI) {
    suspend fun checkStatus(): OnDeviceModelStatus = ai.deviceModel

    suspend fun warmUp() {
        check(ai.deviceModel == OnDeviceModelStatus.AVAILABLE) { "on-device model is not available" }
    }

    fun download(): Flow<DownloadStatus> = flow {
        if (ai.deviceModel == OnDeviceModelStatus.AVAILABLE) {
            emit(DownloadStatus.DownloadCompleted)
            return@flow
        }
        ai.deviceModel = OnDeviceModelStatus.DOWNLOADING
        emit(DownloadStatus.DownloadStarted(MODEL_BYTES))
        for (step in 1..4) emit(DownloadStatus.DownloadInProgress(MODEL_BYTES * step / 4))
        ai.deviceModel = OnDeviceModelStatus.AVAILABLE
        emit(DownloadStatus.DownloadCompleted)
    }

    private companion object {
        const val MODEL_BYTES = 120_000_000L
    }
}
