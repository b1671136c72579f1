/*
 * Builds one UI state for a diagnostics screen from device status, model download progress, the
 * routing override, receipts and config values, and exposes actions that set the override, refresh
 * the device or download a model. A config edit bumps a counter flow so the combined state
 * recomputes, while toUi reads config and settings directly on each pass. The device is started on
 * construction, and the config listener is released in onCleared.
 */
package app.lowercase.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lowercase.AppGraph
import app.lowercase.ai.AIReceipt
import app.lowercase.ai.DeviceStatus
import app.lowercase.ai.ModelDownload
import app.lowercase.ai.RouteOverride
import app.lowercase.ai.ROUTING_TABLE
import app.lowercase.config.ConfigKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The dev/power-user surface. Everything here is derived live from the real
 * modules — device probe, routing table, receipt ledger, and the agent-tunable
 * config.
 */
class UnderTheHoodViewModel(private val graph: AppGraph) : ViewModel() {

    private val download = MutableStateFlow<String?>(null)

    // Device flows + config together so a runtime config edit re-renders.
    private val configTick = MutableStateFlow(0)
    /**
     * Keeps the function returned by onChange; it is invoked in onCleared so the counter bumps end
     * with this view model.
     */
    private val off = graph.config.onChange { configTick.value++ }

    /**
     * The inner combine reduces four flows to a pair; configTick and online only trigger
     * recomputation and their values are discarded. The initial value is computed synchronously,
     * and upstream stays active for 5 seconds after the last subscriber leaves.
     */
    val ui: StateFlow<HoodUi> = combine(
        combine(graph.device.status, download, configTick, graph.device.online) { d, dl, _, _ -> d to dl },
        graph.router.override,
        graph.receipts.flow,
    ) { (d, dl), override, receipts ->
        toUi(d, dl, override, receipts)
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5_000),
        toUi(graph.device.status.value, null, graph.router.currentOverride, graph.receipts.list()),
    )

    init { graph.device.start() }

    private fun toUi(d: DeviceStatus?, dl: String?, o: RouteOverride, r: List<AIReceipt>): HoodUi {
        val config = graph.config
        return HoodUi(
            graph.configured, graph.settings.missing(), graph.settings.emulatorHost,
            d, dl, o,
            graph.router.cloudBlocked(), config.cfgBool(ConfigKey.CLOUD_ENABLED),
            config.cfg(ConfigKey.MODEL_MAIN), config.cfg(ConfigKey.MODEL_LITE),
            ROUTING_TABLE.map { row ->
                RouteRowUi(row.feature, row.fixedMode ?: row.modeKeys.joinToString(" / ") {
                    graph.router.requestedMode(it).id
                }, row.why, row.withoutOnDevice)
            },
            r,
        )
    }

    fun setOverride(o: RouteOverride) = graph.router.setOverride(o)
    fun refresh() { viewModelScope.launch { graph.device.refresh() } }

    fun startDownload() {
        // Without hybrid, the call does nothing.
        val hybrid = graph.hybrid ?: return
        viewModelScope.launch {
            hybrid.download().collect { step ->
                download.value = when (step) {
                    is ModelDownload.Started -> "starting (${step.bytesToDownload / 1_000_000} MB)"
                    is ModelDownload.InProgress -> "${step.bytesDownloaded / 1_000_000} MB"
                    ModelDownload.Completed -> "done"
                    is ModelDownload.Failed -> "failed: ${step.reason}"
                }
            }
            // Runs only after the download flow completes without throwing.
            graph.device.refresh()
        }
    }

    override fun onCleared() { off() }
}
