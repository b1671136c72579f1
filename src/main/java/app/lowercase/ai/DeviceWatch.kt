package app.lowercase.ai

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Continuous device watcher. Polls the on-device model status on an interval and
 * warms the hybrid lane once the device reports it as available.
 *
 *  - AVAILABLE   → on-device lane is live; warm it if it is still idle.
 *  - UNAVAILABLE → reported when the status check fails.
 *
 * One coroutine, 15 s interval, warm-up gated on the IDLE state.
 */
class DeviceWatch(
    private val gateway: ModelGateway,
    private val hybrid: Hybrid?,
    private val isOnline: () -> Boolean,
    private val scope: CoroutineScope,
) {
    private val statusState = MutableStateFlow<DeviceStatus?>(null)
    private val warmState = MutableStateFlow(WarmState.IDLE)
    private val onlineState = MutableStateFlow(true)
    private var loop: Job? = null

    val status: StateFlow<DeviceStatus?> = statusState.asStateFlow()
    val warm: StateFlow<WarmState> = warmState.asStateFlow()
    val online: StateFlow<Boolean> = onlineState.asStateFlow()

    fun start() {
        // Repeated calls while the loop runs do nothing; once the loop is cancelled, a new one can
        // start.
        if (loop?.isActive == true) return
        loop = scope.launch {
            while (isActive) {
                refresh()
                delay(POLL_MS)
            }
        }
    }

    suspend fun refresh() {
        onlineState.value = isOnline()
        val s = try {
            withContext(Dispatchers.Default) { gateway.deviceStatus() }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            DeviceStatus.UNAVAILABLE
        }
        statusState.value = s
        // Warm-up only starts from IDLE, and nothing here sets IDLE again, so it is tried at most
        // once.
        if (s == DeviceStatus.AVAILABLE && warmState.value == WarmState.IDLE) warmUp()
    }

    private fun warmUp() {
        val h = hybrid ?: return
        // Set before launching so a refresh during warm-up does not start a second one.
        warmState.value = WarmState.WARMING
        scope.launch {
            warmState.value = if (h.warmUp()) WarmState.READY else WarmState.UNAVAILABLE
        }
    }

    private companion object {
        const val POLL_MS = 15_000L
    }
}
