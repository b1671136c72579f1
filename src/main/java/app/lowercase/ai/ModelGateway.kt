package app.lowercase.ai

/** The one backend seam the router calls: the on-device model's status, generation, chat and tool chat. */
interface ModelGateway {
    suspend fun deviceStatus(withImage: Boolean = false): DeviceStatus

    suspend fun generate(request: ModelRequest): ModelReply

    suspend fun chat(request: ChatRequest): ModelReply

    fun toolChat(request: ToolChatRequest): ToolChat
}
