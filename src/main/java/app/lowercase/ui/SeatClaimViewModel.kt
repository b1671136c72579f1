package app.lowercase.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.lowercase.AppGraph
import app.lowercase.data.SeatCode

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SeatClaimViewModel(private val graph: AppGraph) : ViewModel() {
    /**
     * configured, missing and emulatorHost are read once here; later settings changes do not reach
     * this state.
     */
    private val state = MutableStateFlow(
        SeatClaimUi(
            configured = graph.configured,
            missing = graph.settings.missing(),
            emulatorHost = graph.settings.emulatorHost,
        ),
    )
    val ui: StateFlow<SeatClaimUi> = state.asStateFlow()

    /** Normalizes the typed code and clears the last error. */
    fun onCodeChange(input: String) {
        state.update { it.copy(code = SeatCode.normalize(input), error = null) }
    }

    /** Fills in a code handed in from outside, and claims at once when it is new and valid. */
    fun prefill(code: String?) {
        // A null code leaves the state untouched.
        val normal = SeatCode.normalize(code ?: return)
        // The same code arriving again does not start a second claim.
        if (normal == state.value.code) return
        state.update { it.copy(code = normal, error = null) }
        if (state.value.canClaim) claim()
    }

    /** Claims the seat with the typed code, then registers the push token. */
    fun claim() {
        // This snapshot fixes the code used by the call, so edits made while busy don't change
        // what is claimed.
        val current = state.value
        if (!current.canClaim) return
        // Set before launching, so a second tap sees canClaim false.
        state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val seat = graph.session.claimSeat(current.code)
                // A throw here also lands in the error branch, leaving claimedFid unset.
                graph.registerPushToken()
                state.update { it.copy(busy = false, claimedFid = seat.fid) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.update { it.copy(busy = false, error = e.message ?: "Could not take the seat.") }
            }
        }
    }
}
