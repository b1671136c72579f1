package app.lowercase.ai

import app.lowercase.config.ConfigKey
import app.lowercase.shared.Seat
import java.util.concurrent.CancellationException

/**
 * A short conversation about composing a tricky reply.
 * Goes to the cloud chat model with the last 20 messages of the thread unless the cloud is
 * blocked or on-device is forced or the only mode; otherwise, or when the cloud call fails, it falls back to
 * [Router.runText] on the last 3 messages.
 */
class ReplyChat(
  private val router: Router,
  private val thread: List<ThreadLine>,
  private val me: Seat,
  private val names: SeatNames,
) {
  private val history = mutableListOf<ChatTurn>()
  private val system =
    router.config.cfg(ConfigKey.PROMPT_REPLY) + "\n\n" +
      "You are helping ${names.get(me)}. Recent thread:\n${threadText(thread, names, 20)}"

  suspend fun send(message: String): AIResult<String> {
    val requested = router.requestedMode(ConfigKey.MODE_REPLY)
    // The cloud is tried first whenever the route lets it answer; a route kept on the device (a
    // cloud block, FORCE_DEVICE, or an ONLY_ON_DEVICE mode) or no route at all skips this attempt.
    val route = resolveRoute(
      RouteInput(requested, router.currentOverride, router.gateway.deviceStatus(withImage = false), router.cloudBlocked()),
    )
    if (route.mode != null && route.mode != RequestedMode.ONLY_ON_DEVICE) {
      val model = router.config.cfg(ConfigKey.MODEL_MAIN)
      val t0 = router.now()
      try {
        // History is passed as a copy taken before this turn, and the new message goes separately.
        val reply = router.gateway.chat(ChatRequest(model, system, history.toList(), message, maxOutputTokens = 600))
        val text = reply.text.trim()
        // History grows only on success, so a failed question is never replayed in later turns.
        history += ChatTurn(true, message)
        history += ChatTurn(false, text)
        val result =
          AIResult(
            text, reply.source, router.now() - t0,
            model = if (reply.source == Source.ON_DEVICE) ON_DEVICE_MODEL_LABEL else model,
            leftDevice = if (reply.source == Source.IN_CLOUD) "the last 20 messages of the thread and your question" else null,
          )
        router.record(FeatureId.REPLY, requested, result, reply.usage)
        return result
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // The failed attempt gets its own receipt, so one question can leave two receipts.
        val failed = AIResult<String>(null, Source.IN_CLOUD, router.now() - t0, model, null, shortError(e))
        router.record(FeatureId.REPLY, requested, failed)
      }
    }
    // The fallback ignores chat history and sends only the last 3 messages, capped at 300 tokens.
    return router.runText(
      CallSpec(
        FeatureId.REPLY, ConfigKey.MODE_REPLY, ConfigKey.MODEL_MAIN,
        router.config.cfg(ConfigKey.PROMPT_REPLY), maxOutputTokens = 300,
        uploadDescription = "the last 3 messages and your question",
      ),
      "You are helping ${names.get(me)}. Last messages:\n" +
        threadText(thread, names, 3) + "\n\nQuestion: $message",
    )
  }
}
