package app.lowercase.ai

/** Gateway without a model: reports the device as unsupported and fails every request. */
object NoModelGateway : ModelGateway {
  /**
   * Always UNSUPPORTED, whether or not an image is involved.
   */
  override suspend fun deviceStatus(withImage: Boolean): DeviceStatus = DeviceStatus.UNSUPPORTED

  /**
   * Throws IllegalStateException, as chat does below.
   */
  override suspend fun generate(request: ModelRequest): ModelReply = error("not configured")

  override suspend fun chat(request: ChatRequest): ModelReply = error("not configured")

  /**
   * Creating the chat never fails; only send and respond throw.
   */
  override fun toolChat(request: ToolChatRequest): ToolChat =
    object : ToolChat {
      override suspend fun send(text: String): ToolReply = error("not configured")

      override suspend fun respond(results: List<ToolResult>): ToolReply = error("not configured")
    }
}
