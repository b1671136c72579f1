/*
 * Backs a message-thread screen. It turns the session's family state into display rows, runs tone
 * checks on the draft, drives the send pipeline, loads facts for single messages, relays store
 * mutations and keeps one reply chat per ChatKind. ComposerLogic decides each composer transition;
 * this class only runs the timers and coroutines and feeds their results back along with the draft
 * version stamp captured when each check began. Composer state, the debounce job and the chat
 * sessions are shared across these paths, so each path cancels or checks them before acting.
 */
package app.lowercase.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.lowercase.AppGraph
import app.lowercase.ai.ReplyChat
import app.lowercase.ai.Router
import app.lowercase.ai.SeatNames
import app.lowercase.ai.ThreadLine
import app.lowercase.ai.ToneTrigger
import app.lowercase.ai.checkTone
import app.lowercase.ai.readFactsView
import app.lowercase.ai.startReplyChat
import app.lowercase.ai.threatLexicon
import app.lowercase.config.ConfigKey
import app.lowercase.data.Expense
import app.lowercase.data.FamilyState
import app.lowercase.data.Message
import app.lowercase.data.MessageKind
import app.lowercase.data.Proposal
import app.lowercase.data.needsShield
import app.lowercase.shared.SplitPct
import app.lowercase.shared.detectThreat
import app.lowercase.shared.jsTrim

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class ThreadViewModel(private val graph: AppGraph) : ViewModel() {
    private val router: Router = graph.router

    private val _composer = MutableStateFlow(ComposerState())
    private val _facts = MutableStateFlow<Map<String, FactsEntry>>(emptyMap())
    private val _chats =
        MutableStateFlow(ChatKind.entries.associateWith { ChatState() })
    private val _notice = MutableStateFlow<String?>(null)
    /**
     * Holds one live ReplyChat per open ChatKind. openChat replaces the entry, closeChat removes
     * it, and ask compares answers against it by identity.
     */
    private val sessions = mutableMapOf<ChatKind, ReplyChat>()
    /**
     * The pending pause debounce. It is cancelled on every edit, on accepting a suggestion and on
     * every send step that acts, so a stale check never starts after those.
     */
    private var pauseTimer: Job? = null

    val composer: StateFlow<ComposerState> = _composer.asStateFlow()
    val facts: StateFlow<Map<String, FactsEntry>> = _facts.asStateFlow()
    val chats: StateFlow<Map<ChatKind, ChatState>> = _chats.asStateFlow()
    /** A transient error from a store write, cleared by [clearNotice]. */
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * The initial value is built from the session's current value, so readers of data.value get
     * rows before the first emission. Collection stops five seconds after the last subscriber
     * leaves.
     */
    val data: StateFlow<ThreadData> =
        graph.session.flow
            .map { it.toData() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
                graph.session.flow.value.toData())

    /**
     * Started eagerly because onDraftChange and send read deviceReady.value without collecting it.
     * A lazy flow would leave them seeing only the initial value.
     */
    val deviceReady: StateFlow<Boolean> =
        combine(graph.device.status, graph.device.warm) { status, warm ->
            app.lowercase.ui.deviceReady(status, warm)
        }.stateIn(viewModelScope, SharingStarted.Eagerly,
            app.lowercase.ui.deviceReady(graph.device.status.value, graph.device.warm.value))

    private fun FamilyState.toData(): ThreadData {
        val fam = family
        // With no family yet, the rows still get placeholder seat names, a 50/50 split and no kid
        // names.
        val names = fam?.names ?: SeatNames("Parent A", "Parent B")
        val mySeat = mySeat
        val lex = graph.config.threatLexicon()
        val rows = messages.map { m ->
            val mine = m.authorSeat == mySeat
            // Shield and threat flags apply only to the other parent's messages, and threat only
            // to TEXT. A SWAP or EXPENSE row carries its matching item by refId, or null if none
            // matches.
            MessageRow(
                message = m,
                mine = mine,
                author = names[m.authorSeat],
                shield = !mine && needsShield(m, lex),
                threat = !mine && m.kind == MessageKind.TEXT &&
                    detectThreat(m.text, lex).threat,
                proposal = if (m.kind == MessageKind.SWAP)
                    proposals.find { it.id == m.refId } else null,
                expense = if (m.kind == MessageKind.EXPENSE)
                    expenses.find { it.id == m.refId } else null,
            )
        }
        // The other parent's most recent TEXT message. It is null when mySeat is null or they have
        // sent no text.
        val lastTheirs = mySeat?.let { seat ->
            messages.lastOrNull {
                it.authorSeat == seat.other && it.kind == MessageKind.TEXT
            }?.text
        }
        return ThreadData(
            names = names,
            mySeat = mySeat,
            rows = rows,
            split = fam?.split ?: SplitPct(50, 50),
            kidNames = fam?.kidNames ?: emptyList(),
            lastTheirs = lastTheirs,
        )
    }

    /**
     * A snapshot of the current session value, taken when a check is launched rather than
     * observed.
     */
    private fun kidNames(): List<String> =
        graph.session.flow.value.family?.kidNames ?: emptyList()

    // ──────────────────────── composer ────────────────────────

    /** Every keystroke: the pure engine decides, the ViewModel runs the
     *  pause-debounced live check. */
    fun onDraftChange(text: String) {
        _composer.update { ComposerLogic.edit(it, text) }
        pauseTimer?.cancel()
        // Each keystroke cancels the previous timer first, so only the last pause within the
        // debounce window reaches a check.
        if (!ComposerLogic.wantsLiveCheck(text, deviceReady.value, graph.config.threatLexicon())) return
        // The version after this edit. The finished check is reported against it, not against
        // whatever version exists when the result arrives.
        val stamp = _composer.value.version
        val kids = kidNames()
        pauseTimer = viewModelScope.launch {
            // A negative configured delay is clamped to zero, so the check fires at once.
            delay(graph.config.cfgNum(ConfigKey.TONE_DEBOUNCE_MS).toLong().coerceAtLeast(0))
            _composer.update { ComposerLogic.liveStarted(it, stamp) }
            // the check itself runs outside the debounce job, so a new keystroke does not cancel it
            viewModelScope.launch {
                val r = router.checkTone(text, kids, ToneTrigger.PAUSE)
                _composer.update { ComposerLogic.liveFinished(it, stamp, r) }
            }
        }
    }

    /**
     * Cancelling first stops a debounce that is still waiting from starting a live check on the
     * accepted text.
     */
    fun useSuggestion() {
        pauseTimer?.cancel()
        _composer.update { ComposerLogic.accept(it) }
    }

    fun keepMine() = _composer.update { ComposerLogic.dismiss(it) }

    /**
     * Send pipeline. One Write executes; everything around it only moves
     * state between discrete outcomes.
     */
    fun send(force: Boolean = false) {
        val secondOpinion = graph.config.cfgBool(ConfigKey.SECOND_OPINION)
        // ComposerLogic picks one of Write, Skip, Held, CheckFirst or Confirm from the draft,
        // device readiness, force and the second-opinion setting.
        when (val step = ComposerLogic.planSend(_composer.value, deviceReady.value, force, secondOpinion)) {
            is SendStep.Write -> {
                pauseTimer?.cancel()
                _composer.update { ComposerLogic.writeStarted(it) }
                viewModelScope.launch { write(step) }
            }
            SendStep.Skip, SendStep.Held -> Unit

            SendStep.CheckFirst -> {
                pauseTimer?.cancel()
                // the draft at keypress, not whatever edits land mid-check
                val text = _composer.value.draft.jsTrim()
                _composer.update { ComposerLogic.checkStarted(it) }
                val stamp = _composer.value.version
                // The check runs as its own async job. The timeout below abandons only the wait,
                // while the check itself keeps running in viewModelScope.
                val check = viewModelScope.async {
                    router.checkTone(text, kidNames(), ToneTrigger.SEND)
                }
                viewModelScope.launch {
                    // the check races the hold; past the deadline it counts
                    // as no result
                    val result = withTimeoutOrNull(
                        graph.config.cfgNum(ConfigKey.SEND_HOLD_MS).toLong().coerceAtLeast(0),
                    ) { check.await() }
                    val (next, nextStep) = ComposerLogic.checkFinished(_composer.value, stamp, result)
                    _composer.value = next
                    // When the finish step is a Write, it runs inline in this same coroutine
                    // instead of a new launch.
                    if (nextStep is SendStep.Write) write(nextStep)
                }
            }

            // Mirrors CheckFirst, but with the CONFIRM trigger and confirmFinished deciding the
            // outcome.
            SendStep.Confirm -> {
                pauseTimer?.cancel()
                val text = _composer.value.draft.jsTrim()
                _composer.update { ComposerLogic.confirmStarted(it) }
                val stamp = _composer.value.version
                val check = viewModelScope.async {
                    router.checkTone(text, kidNames(), ToneTrigger.CONFIRM)
                }
                viewModelScope.launch {
                    val result = withTimeoutOrNull(
                        graph.config.cfgNum(ConfigKey.SEND_HOLD_MS).toLong().coerceAtLeast(0),
                    ) { check.await() }
                    val (next, nextStep) = ComposerLogic.confirmFinished(_composer.value, stamp, result)
                    _composer.value = next
                    if (nextStep is SendStep.Write) write(nextStep)
                }
            }
        }
    }

    private suspend fun write(step: SendStep.Write) {
        try {
            graph.session.send(step.text, step.assist, step.checkedBy)
            _composer.update { ComposerLogic.written(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _composer.update { ComposerLogic.writeFailed(it, e.message ?: "Could not send.") }
        }
    }

    // ──────────────────────── facts ────────────────────────

    fun readFacts(m: Message) {
        // Entries are never removed, so each message id is read at most once for the life of this
        // ViewModel, including repeat taps while a read is in flight.
        if (_facts.value.containsKey(m.id)) return
        // The id is marked Reading before the launch, so a second call before the result lands
        // returns early.
        _facts.update { it + (m.id to FactsEntry.Reading) }
        viewModelScope.launch {
            _facts.update { it + (m.id to FactsEntry.Done(readFactsView(router, m.text))) }
        }
    }

    // ──────────────────────── family mutations ────────────────────────
    // Store writes can throw; the failure is surfaced in one line instead
    // of crashing.

    fun decide(p: Proposal, accept: Boolean) = act("Could not answer the request") {
        graph.session.decide(p, accept)
    }

    fun markPaid(e: Expense) = act("Could not mark it paid") { graph.session.markPaid(e) }

    fun clearNotice() { _notice.value = null }

    private fun act(failure: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // For example, a failure with a null message yields "Could not mark it paid: "
                // followed by the exception's simple class name.
                _notice.value = "$failure: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    // ──────────────────────── chats ────────────────────────

    /** Open a chat; [context] is the message it is about, if any. */
    fun openChat(kind: ChatKind, context: String? = null) {
        val d = data.value
        // No chat opens until this device has a seat.
        val me = d.mySeat ?: return
        // Only TEXT messages are passed as lines, so swap and expense entries never reach the
        // chat.
        val lines = graph.session.flow.value.messages
            .filter { it.kind == MessageKind.TEXT }
            .map { ThreadLine(it.authorSeat, it.text) }
        // Reopening replaces any earlier session of this kind and resets its state, log included.
        sessions[kind] = router.startReplyChat(lines, me, d.names)
        _chats.update { it + (kind to ChatState(open = true, context = context)) }
    }

    fun closeChat(kind: ChatKind) {
        // Removing the session makes any answer still in flight fail the identity check in ask and
        // be dropped.
        sessions.remove(kind)
        _chats.update { it + (kind to ChatState()) }
    }

    fun ask(kind: ChatKind, question: String) {
        val q = question.jsTrim()
        val chat = sessions[kind] ?: return
        val state = _chats.value.getValue(kind)
        // Empty questions and questions asked while an answer is pending are ignored without
        // touching the log.
        if (q.isEmpty() || state.busy) return
        // The context prefix is added only to the first question of a chat, while its log is still
        // empty.
        val prompt = if (state.log.isEmpty() && state.context != null)
            "About this message: \"${state.context}\"\n\n$q"
        else q
        // the response binds to the chat object that created it: a reopen
        // swaps in a fresh session, and a late answer must not land in the
        // new one
        _chats.update {
            // The log records the bare question, not the prompt with the context prefix.
            it + (kind to state.copy(log = state.log + ChatLine(true, q), busy = true))
        }
        viewModelScope.launch {
            val r = chat.send(prompt)
            // The reply text falls back from data to note to a fixed line, so the user always sees
            // something.
            val line = ChatLine(false, r.data ?: r.note ?: "No answer right now.",
                r.source, r.latencyMs, r.model)
            // The answer is appended to the chat's latest state, not the earlier snapshot, and
            // busy is cleared only there.
            _chats.update { map ->
                if (sessions[kind] !== chat) map
                else map.getValue(kind).let { c ->
                    map + (kind to c.copy(log = c.log + line, busy = false))
                }
            }
        }
    }
}
