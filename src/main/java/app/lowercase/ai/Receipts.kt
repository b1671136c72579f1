/*
 * Keeps an in-memory log of AI call receipts, newest first, exposed as a read-only StateFlow. add
 * copies the source, latency, model, leftDevice and note from an AIResult into a new AIReceipt.
 * Each receipt gets a random UUID and a time from the injected clock.
 */
package app.lowercase.ai

import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Receipts of AI calls: where each one ran and what left the device. Newest first; kept in
 * memory, capped at [MAX].
 */
class Receipts(private val now: () -> Long = System::currentTimeMillis) {
  private val items = MutableStateFlow<List<AIReceipt>>(emptyList())
  val flow: StateFlow<List<AIReceipt>> = items.asStateFlow()

  fun add(
    feature: FeatureId,
    requestedMode: RequestedMode,
    result: AIResult<*>,
    usage: TokenUsage? = null,
  ): AIReceipt {
    val receipt =
      AIReceipt(
        id = UUID.randomUUID().toString(),
        feature = feature,
        requestedMode = requestedMode,
        source = result.source,
        latencyMs = result.latencyMs,
        model = result.model,
        leftDevice = result.leftDevice,
        note = result.note,
        usage = usage,
        at = now(),
      )
    // update retries its lambda if another add changes the list first, so concurrent adds keep
    // every entry. At 200 entries, a new receipt pushes the oldest one out.
    items.update { (listOf(receipt) + it).take(MAX) }
    return receipt
  }

  fun list(): List<AIReceipt> = items.value

  fun clear() {
    // Observers of flow see the empty list right away.
    items.value = emptyList()
  }

  companion object {
    const val MAX = 200
  }
}
