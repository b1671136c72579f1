/*
 * A scripted ModelGateway for router tests. Tests queue answers up front, and each gateway call
 * pops the next one in order while recording what it was asked. generate and chat share the
 * replies queue but log to requests and chats respectively, so tests can check both what went out
 * and how many calls reached the model. toolChat draws on its own toolReplies queue. testConfig
 * builds a Config with fixed routing modes per feature, and extra pairs can override them.
 */
package app.lowercase.ai

import app.lowercase.config.Config
import app.lowercase.config.ConfigKey

/** A gateway whose answers the test scripts: each reply is a ModelReply or an Exception to throw. */
class FakeGateway(var device: DeviceStatus = DeviceStatus.UNSUPPORTED) : ModelGateway {
    /**
     * Shared by generate and chat, and holds ModelReply or Exception entries. When the queue is
     * empty, removeFirst throws NoSuchElementException.
     */
    val replies = ArrayDeque<Any>()
    val requests = mutableListOf<ModelRequest>()
    val chats = mutableListOf<ChatRequest>()
    /** Tool-chat replies, in order: the first answers send, the rest answer respond. */
    val toolReplies = ArrayDeque<ToolReply>()
    val toolResults = mutableListOf<List<ToolResult>>()

    /**
     * Every reply queued here reports TokenUsage(3, 4), so receipt usage can be compared against a
     * fixed value.
     */
    fun reply(text: String, source: Source = Source.IN_CLOUD) = apply { replies += ModelReply(text, source, TokenUsage(3, 4)) }

    private fun next(): ModelReply = when (val r = replies.removeFirst()) {
        is Exception -> throw r
        else -> r as ModelReply
    }

    override suspend fun deviceStatus(withImage: Boolean) = device

    /**
     * The request is recorded only after next() returns, so a scripted exception leaves requests
     * unchanged.
     */
    override suspend fun generate(request: ModelRequest): ModelReply = next().also { requests += request }

    override suspend fun chat(request: ChatRequest): ModelReply = next().also { chats += request }

    override fun toolChat(request: ToolChatRequest) = object : ToolChat {
        override suspend fun send(text: String) = toolReplies.removeFirst()
        // Results are recorded once per respond call, so toolResults[0] holds what was sent back
        // after the first tool turn.
        override suspend fun respond(results: List<ToolResult>) = toolReplies.removeFirst().also { toolResults += results }
    }
}

/**
 * plus(values) is applied after the defaults, so a pair for a key already listed replaces it. Keys
 * are then mapped to their string ids.
 */
fun testConfig(vararg values: Pair<ConfigKey, String>) = Config(
    mapOf(
        ConfigKey.CLOUD_ENABLED to "true", ConfigKey.MODEL_MAIN to "gemini-main", ConfigKey.MODEL_LITE to "gemini-lite",
        ConfigKey.MODE_TONE_SEND to "prefer_on_device", ConfigKey.MODE_FACTS to "prefer_on_device",
        ConfigKey.MODE_REPLY to "prefer_on_device", ConfigKey.MODE_CALENDAR to "only_in_cloud",
        ConfigKey.MODE_RECEIPT to "prefer_on_device", ConfigKey.MODE_BOT to "only_in_cloud",
        ConfigKey.PROMPT_CALENDAR to "Today is {today}; you help {me}.",
    ).plus(values).mapKeys { it.key.id },
)
