/*
 * Puts one FirebaseAI instance behind the ModelGateway interface and builds a fresh
 * GenerativeModel for every call, taking the thinking level, timeout and on-device settings from
 * the tuning lambda at that moment. One-shot generation returns either a schema-bound object,
 * re-encoded as JSON text, or plain text. Chat and tool chat always run cloud-only with the assist
 * thinking level. On-device status comes from the extension of a throwaway model and is cached
 * through checkedAt and the status flow; download clears that cache so warm-up and later checks
 * query again.
 */
package app.lowercase.ai

import com.google.firebase.ai.DownloadStatus
import com.google.firebase.ai.FirebaseAI
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.ai.InferenceMode
import com.google.firebase.ai.InferenceSource
import com.google.firebase.ai.OnDeviceConfig
import com.google.firebase.ai.OnDeviceExtension
import com.google.firebase.ai.OnDeviceModelOption
import com.google.firebase.ai.OnDeviceModelStatus
import com.google.firebase.ai.type.FunctionDeclaration
import com.google.firebase.ai.type.FunctionResponsePart
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerateObjectResponse
import com.google.firebase.ai.type.PublicPreviewAPI
import com.google.firebase.ai.type.RequestOptions
import com.google.firebase.ai.type.Schema
import com.google.firebase.ai.type.Tool
import com.google.firebase.ai.type.UsageMetadata
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import com.google.firebase.ai.type.thinkingConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The [ModelGateway] over one [FirebaseAI] instance, using hybrid (cloud and
 * on-device) inference. Besides generation and chat it exposes the on-device
 * model's status ([deviceStatus], [deviceStatusFlow]), [warmUp] and [download].
 *
 * This class is the only place that touches [FirebaseAI] / [OnDeviceExtension]:
 * callers see the gateway's own types.
 */
class Hybrid(
    private val ai: FirebaseAI,
    private val statusModelName: () -> String,
    private val tuning: () -> CloudTuning = {
        CloudTuning("LOW", "LOW", DEFAULT_TIMEOUT_MS)
    },
    /** Clock (epoch ms) used for the status cache. */
    private val clock: () -> Long = System::currentTimeMillis,
) : ModelGateway {
    // Starts as UNSUPPORTED until the first deviceStatus call. Only deviceStatus writes it, so it
    // can lag behind the real state for up to STATUS_TTL_MS.
    private val status = MutableStateFlow(DeviceStatus.UNSUPPORTED)

    /** Latest on-device model status, updated by [deviceStatus]. */
    val deviceStatusFlow: StateFlow<DeviceStatus> = status.asStateFlow()

    // Structured replies are re-encoded to JSON text, defaults included.
    private val json = Json { encodeDefaults = true }

    /**
     * A [GenerativeModel] with the per-call settings. The on-device config is
     * always set, whatever the requested mode.
     */
    private fun model(
        name: String,
        mode: RequestedMode,
        system: String?,
        maxOutputTokens: Int,
        tools: List<Tool>? = null,
        assist: Boolean = false,
    ): GenerativeModel {
        // Tuning is read again on each model build, so new settings take effect on the next call
        // without rebuilding Hybrid.
        val t = tuning()
        // Assist requests (chat, toolChat) use assistThinking and generate uses checkThinking. A
        // null level leaves thinkingConfig unset (see the let below).
        val level = thinkingLevelOf(if (assist) t.assistThinking else t.checkThinking)
        return ai.generativeModel(
            modelName = name,
            generationConfig =
                generationConfig {
                    // The same token cap goes into both the cloud generation config and the
                    // OnDeviceConfig, so both paths stop at the same length.
                    this.maxOutputTokens = maxOutputTokens
                    level?.let { l -> thinkingConfig = thinkingConfig { thinkingLevel = l } }
                },
            tools = tools,
            systemInstruction = system?.let { s -> content { addText(s) } },
            requestOptions = RequestOptions(timeoutInMillis = t.timeoutMs),
            onDeviceConfig =
                OnDeviceConfig(
                    mode = sdkMode(mode),
                    maxOutputTokens = maxOutputTokens,
                    onDeviceModelOption = ON_DEVICE_OPTION,
                ),
        )
    }

    /** The on-device control surface — null where on-device inference isn't supported. */
    @OptIn(PublicPreviewAPI::class)
    private fun onDeviceExtension() = model(statusModelName(), RequestedMode.PREFER_ON_DEVICE, null, 64).onDeviceExtension

    /**
     * The on-device model status: reused if checked within [STATUS_TTL_MS],
     * else checked afresh and stored for [deviceStatusFlow]. Never throws.
     */
    @OptIn(PublicPreviewAPI::class)
    override suspend fun deviceStatus(withImage: Boolean): DeviceStatus {
        // A checkedAt of 0 means never checked or invalidated. For example, after a check at
        // 10_000, a call at 14_999 reuses the value (4_999 < 5_000) and a call at 15_000 checks
        // again.
        if (checkedAt != 0L && clock() - checkedAt < STATUS_TTL_MS) return status.value
        val next =
            try {
                // A null extension, or a null status from it, is reported as UNSUPPORTED rather
                // than UNAVAILABLE.
                when (onDeviceExtension()?.checkStatus()) {
                    OnDeviceModelStatus.AVAILABLE -> DeviceStatus.AVAILABLE
                    OnDeviceModelStatus.DOWNLOADABLE -> DeviceStatus.DOWNLOADABLE
                    OnDeviceModelStatus.DOWNLOADING -> DeviceStatus.DOWNLOADING
                    null -> DeviceStatus.UNSUPPORTED
                    else -> DeviceStatus.UNAVAILABLE // UNAVAILABLE and any other state
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation still propagates instead of
                // being turned into UNAVAILABLE by the catch below.
                throw c
            } catch (_: Exception) {
                DeviceStatus.UNAVAILABLE
            }
        // Failed checks are stored too, so an error is served from the cache for the rest of the
        // TTL.
        status.value = next
        checkedAt = clock()
        return next
    }

    /**
     * Loads the on-device model so later generations skip the cold start.
     * Only done once the model is available; returns false otherwise or on failure.
     */
    @OptIn(PublicPreviewAPI::class)
    suspend fun warmUp(): Boolean {
        // Goes through the cached status path, so this returns false while the model is
        // downloadable or downloading.
        if (deviceStatus() != DeviceStatus.AVAILABLE) return false
        return try {
            onDeviceExtension()?.warmUp()
            true
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Downloads the on-device model, reporting progress as [ModelDownload] so
     * Firebase's types stop here. Completion invalidates the status cache.
     */
    @OptIn(PublicPreviewAPI::class)
    fun download(): Flow<ModelDownload> {
        // If getting the extension throws or gives null, the result is a flow that emits one
        // Failed and then ends.
        val ext =
            try {
                onDeviceExtension()
            } catch (_: Exception) {
                null
            } ?: return flowOf(ModelDownload.Failed("on-device model not supported here"))
        // Cleared when download() is called, before any event is collected.
        checkedAt = 0L // a fresh completion must re-check, not serve a pre-download cache
        // Each SDK download event is translated as it is collected. A DownloadFailed without a
        // message gets a fixed text.
        return ext.download().map { s ->
            when (s) {
                is DownloadStatus.DownloadStarted -> ModelDownload.Started(s.bytesToDownload)
                is DownloadStatus.DownloadInProgress -> ModelDownload.InProgress(s.totalBytesDownloaded)
                is DownloadStatus.DownloadCompleted -> {
                    // Cleared again on completion, because a status check made during the download
                    // would have cached DOWNLOADING.
                    checkedAt = 0L
                    ModelDownload.Completed
                }
                is DownloadStatus.DownloadFailed -> ModelDownload.Failed(s.exception.message ?: "download failed")
                else -> ModelDownload.Failed("unknown download state")
            }
        }
    }

    override suspend fun generate(request: ModelRequest): ModelReply {
        // The request's own mode is used here, unlike chat and toolChat. Assist is false, so
        // checkThinking applies.
        val m = model(request.modelName, request.mode, request.system, request.maxOutputTokens)
        val prompt =
            content {
                // The optional image is added before the text, so the prompt parts go image first,
                // then text.
                request.image?.let { img -> addImage(img) }
                addText(request.prompt)
            }
        // Each structured kind pairs its schema with the matching serializer; a null output asks
        // for plain text.
        return when (request.output) {
            StructuredOutput.TONE -> objectReply(m.generateObject(ToneOut.firebaseAISchema(), prompt), ToneOut.serializer())
            StructuredOutput.QUICK_TONE -> objectReply(m.generateObject(QuickToneOut.firebaseAISchema(), prompt), QuickToneOut.serializer())
            StructuredOutput.FACTS -> objectReply(m.generateObject(FactsOut.firebaseAISchema(), prompt), FactsOut.serializer())
            StructuredOutput.RECEIPT -> objectReply(m.generateObject(ReceiptOut.firebaseAISchema(), prompt), ReceiptOut.serializer())
            null -> m.generateContent(prompt).toReply()
        }
    }

    override suspend fun chat(request: ChatRequest): ModelReply {
        // Chat is always cloud-only, whatever mode the request names.
        val m = model(request.modelName, RequestedMode.ONLY_IN_CLOUD, request.system, request.maxOutputTokens, assist = true)
        // Each history turn becomes a user or model content, in the order given.
        val history =
            request.history.map { turn ->
                content(role = if (turn.fromUser) "user" else "model") { addText(turn.text) }
            }
        return m.startChat(history).sendMessage(request.message).toReply()
    }

    override fun toolChat(request: ToolChatRequest): ToolChat {
        // Every declared parameter is typed as a string schema, and the optional names are passed
        // through as they are.
        val declarations =
            request.tools.map { declaration ->
                FunctionDeclaration(
                    declaration.name,
                    declaration.description,
                    declaration.parameters.associateWith { Schema.str() },
                    declaration.optional,
                )
            }
        // The chat is started once. The returned ToolChat reuses it, so send and respond share one
        // conversation history.
        val chat =
            model(
                request.modelName, RequestedMode.ONLY_IN_CLOUD, request.system,
                request.maxOutputTokens, tools = listOf(Tool.functionDeclarations(declarations)), assist = true,
            ).startChat()
        return object : ToolChat {
            override suspend fun send(text: String) = chat.sendMessage(text).toToolReply()

            // All results go out together in one user message, one function response part each,
            // carrying the call id so it can be matched to its call.
            override suspend fun respond(results: List<ToolResult>) =
                chat
                    .sendMessage(content(role = "user") { results.forEach { result -> addPart(FunctionResponsePart(result.name, result.response, result.id)) } })
                    .toToolReply()
        }
    }

    // If no object could be read from the response, the raw response text is used instead, or an
    // empty string when that is null too.
    private fun <T : Any> objectReply(r: GenerateObjectResponse<T>, serializer: KSerializer<T>) =
        ModelReply(
            text = r.getObject()?.let { obj -> json.encodeToString(serializer, obj) } ?: r.response.text.orEmpty(),
            source = sourceOf(r.response.inferenceSource),
            usage = usageOf(r.response.usageMetadata),
        )

    private fun GenerateContentResponse.toReply() =
        ModelReply(
            text = text.orEmpty(),
            source = sourceOf(inferenceSource),
            usage = usageOf(usageMetadata),
        )

    // Each call keeps its id so the caller can send it back in a ToolResult through respond.
    private fun GenerateContentResponse.toToolReply() =
        ToolReply(
            text = text.orEmpty(),
            calls = functionCalls.map { call -> ToolCall(call.name, call.args, call.id) },
        )

    // Epoch ms of the last status check, shared by deviceStatus, download and the download flow.
    // Zero forces a fresh check.
    private var checkedAt = 0L

    companion object {
        /** Default request timeout (ms) when no tuning is given. */
        const val DEFAULT_TIMEOUT_MS = 20_000L

        /** The on-device model option requested for every model. */
        @OptIn(PublicPreviewAPI::class)
        val ON_DEVICE_OPTION = OnDeviceModelOption.PREVIEW_FAST

        /** How long a status check is reused by [deviceStatus]. */
        private const val STATUS_TTL_MS = 5_000L

        /**
         * A one-to-one mapping from the gateway's modes to the SDK's inference modes.
         */
        fun sdkMode(mode: RequestedMode): InferenceMode =
            when (mode) {
                RequestedMode.ONLY_ON_DEVICE -> InferenceMode.ONLY_ON_DEVICE
                RequestedMode.PREFER_ON_DEVICE -> InferenceMode.PREFER_ON_DEVICE
                RequestedMode.PREFER_IN_CLOUD -> InferenceMode.PREFER_IN_CLOUD
                RequestedMode.ONLY_IN_CLOUD -> InferenceMode.ONLY_IN_CLOUD
            }

        /**
         * Any source other than ON_DEVICE is reported as IN_CLOUD.
         */
        fun sourceOf(source: InferenceSource): Source = if (source == InferenceSource.ON_DEVICE) Source.ON_DEVICE else Source.IN_CLOUD

        /**
         * Output counts both answer and thinking tokens. For example, 120 candidate tokens and 30
         * thought tokens give 150, and a null candidate count counts as 0. Missing metadata gives
         * null usage.
         */
        fun usageOf(meta: UsageMetadata?): TokenUsage? =
            meta?.let { metadata ->
                TokenUsage(
                    inputTokens = metadata.promptTokenCount,
                    outputTokens = (metadata.candidatesTokenCount ?: 0) + metadata.thoughtsTokenCount,
                )
            }
    }
}
