package app.lowercase.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lowercase.AppGraph
import app.lowercase.ai.DeviceStatus
import app.lowercase.ai.WarmState
import app.lowercase.data.FamilyState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * State shared by every screen for the whole run of the app: the session, the device's status,
 * and the release-the-seat action.
 */
class ShellViewModel(val graph: AppGraph) : ViewModel() {
    val session: StateFlow<FamilyState> = graph.session.flow
    val status: StateFlow<DeviceStatus?> = graph.device.status
    val warm: StateFlow<WarmState> = graph.device.warm
    val online: StateFlow<Boolean> = graph.device.online

    private val _releasing = MutableStateFlow(false)
    val releasing: StateFlow<Boolean> = _releasing.asStateFlow()

    init { graph.device.start() }   // start the device's background work

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /** Release this seat. The guard flag stays set until the release finishes. */
    fun releaseSeat() {
        if (_releasing.value) return     // a release is already running — single-flight
        _releasing.value = true; _notice.value = null
        viewModelScope.launch {
            try {
                graph.session.releaseSeat()
            } catch (e: CancellationException) {
                // Rethrow so cancellation from clearing the ViewModel ends the coroutine instead
                // of showing a failure notice.
                throw e
            } catch (e: Exception) {
                // Falls back to the exception's class name when its message is null, so the notice
                // never ends in "null".
                _notice.value = "Could not give the seat back: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // Runs on success, failure and cancellation alike, so the guard never stays stuck
                // and blocks later releases.
                _releasing.value = false
            }
        }
    }
    fun clearNotice() { _notice.value = null }
}
