/*
 * Holds the state behind the family record screen. It checks the message chain on a background
 * dispatcher and deletes the family through the session, exposing each result, a busy flag and any
 * error text as read-only state flows.
 */
package app.lowercase.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lowercase.AppGraph
import app.lowercase.data.ChainCheck
import app.lowercase.data.verifyChain
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecordViewModel(private val graph: AppGraph) : ViewModel() {
    val session = graph.session.flow
    private val checkState = MutableStateFlow<ChainCheck?>(null)
    val check: StateFlow<ChainCheck?> = checkState.asStateFlow()
    private val busyState = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = busyState.asStateFlow()
    private val errorState = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = errorState.asStateFlow()

    fun verify() {
        // The message list is captured before launching, so the check covers the messages present
        // when verify was called.
        val messages = graph.session.flow.value.messages
        busyState.value = true
        viewModelScope.launch {
            // Chain verification runs off the main thread.
            checkState.value = withContext(Dispatchers.Default) { verifyChain(messages) }
            busyState.value = false
        }
    }

    fun deleteFamily(onDeleted: () -> Unit) {
        busyState.value = true
        viewModelScope.launch {
            try {
                graph.session.deleteFamily()
                onDeleted()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorState.value = "Could not delete: ${e.message ?: e::class.java.simpleName}"
            } finally {
                busyState.value = false
            }
        }
    }
}
