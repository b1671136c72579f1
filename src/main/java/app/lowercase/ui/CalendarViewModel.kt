/*
 * Drives a calendar screen by turning the shared session state and a selected month into a render
 * model, and by sending questions and swap proposals to the session. The render model is rebuilt
 * whenever the session, the month, the router override or the online flag emits. Asking and
 * proposing run in viewModelScope and report through separate flows: asking gates a second ask,
 * answer holds the last reply, and notice holds a send error until it is cleared.
 */
package app.lowercase.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lowercase.AppGraph
import app.lowercase.ai.ProposalDraft
import app.lowercase.ai.ProposalType
import app.lowercase.ai.askCalendar
import app.lowercase.ai.CalendarContext
import app.lowercase.data.FamilyState
import app.lowercase.data.overridesFrom
import app.lowercase.shared.jsTrim
import app.lowercase.shared.monthGrid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.YearMonth

/** Calendar screen state: the month grid, asking the calendar and swap proposals. */
class CalendarViewModel(private val graph: AppGraph) : ViewModel() {
    /**
     * Starts at the current month; shiftMonth moves it by any signed count, so -1 steps back one
     * month.
     */
    private val month = MutableStateFlow(YearMonth.now())
    private val askingState = MutableStateFlow(false)
    private val answerState = MutableStateFlow<AskAnswer?>(null)
    /** Error banner for a proposal that failed to send; cleared by [clearNotice]. */
    private val noticeState = MutableStateFlow<String?>(null)

    val asking: StateFlow<Boolean> = askingState.asStateFlow()
    val answer: StateFlow<AskAnswer?> = answerState.asStateFlow()
    val notice: StateFlow<String?> = noticeState.asStateFlow()

    /**
     * The override and online values are ignored in the lambda, but their emissions still force a
     * rebuild, which re-reads cloudBlocked() and today. The initial value is computed eagerly, and
     * the upstream stays active for 5 seconds after the last subscriber leaves.
     */
    val ui: StateFlow<CalendarUi?> = combine(
        graph.session.flow, month,
        graph.router.override, graph.device.online,
    ) { s, m, _, _ -> toUi(s, m) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), toUi(graph.session.flow.value, month.value))

    fun clearNotice() { noticeState.value = null }

    fun shiftMonth(by: Long) = month.update { it.plusMonths(by) }

    /**
     * Asks the calendar model [question] and forwards every proposal it drafts
     * to the session. Does nothing for a blank question or while an ask runs.
     */
    fun ask(question: String) {
        // Returns silently when there is no family, custody schedule or seat, when the trimmed
        // question is empty, or while an earlier ask is still running.
        val q = question.jsTrim()
        val state = graph.session.flow.value
        val fam = state.family ?: return
        val custody = fam.custody ?: return
        val me = state.mySeat ?: return
        if (q.isEmpty() || askingState.value) return

        // Set before launching so a second call in the same frame already sees true and is
        // rejected.
        askingState.value = true
        viewModelScope.launch {
            try {
                val ctx = CalendarContext(
                    custody = custody,
                    overrides = overridesFrom(state.proposals),
                    today = LocalDate.now().toString(),
                    me = me,
                    names = fam.names,
                    kidNames = fam.kidNames,
                )
                val r = graph.router.askCalendar(q, ctx)
                val drafts = r.data?.proposals.orEmpty()
                // Drafts are proposed one at a time; if one throws, the rest are skipped, no
                // answer is stored, and the error goes to the notice.
                drafts.forEach { graph.session.propose(it) }
                // Falls back from an empty answer to the router note, then to the fixed text.
                val reply = r.data?.answer?.takeIf { it.isNotEmpty() } ?: (r.note ?: "No answer.")
                answerState.value = AskAnswer(reply, r.source, r.latencyMs, r.model, drafts.size)
            } catch (c: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of turning it into
                // a notice.
                throw c
            } catch (e: Exception) {
                noticeState.value = "Could not send the proposal: " + (e.message ?: e.javaClass.simpleName)
            } finally {
                // Runs on success, failure and cancellation, so the asking flag is never left
                // stuck at true.
                askingState.value = false
            }
        }
    }

    /** Proposes a swap of [give] for [take]; [done] runs once the proposal was sent. */
    fun proposeSwap(give: String, take: String, done: () -> Unit) {
        viewModelScope.launch {
            try {
                graph.session.propose(
                    ProposalDraft(
                        type = ProposalType.SWAP,
                        payload = linkedMapOf("give" to give, "take" to take),
                    ),
                )
                // Runs only when propose returns without throwing; on failure the caller's
                // callback is skipped and the notice is set instead.
                done()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                noticeState.value = "Could not send the proposal: " + (e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Projects the session state into the calendar's render model; null without a custody schedule. */
    private fun toUi(s: FamilyState, m: YearMonth): CalendarUi? {
        val fam = s.family ?: return null
        val custody = fam.custody ?: return null
        // Any failure while building the grid gives a null model rather than a crash.
        val days = runCatching { monthGrid(m.year, m.monthValue, custody, overridesFrom(s.proposals)) }
            .getOrNull() ?: return null
        return CalendarUi(
            month = m,
            days = days,
            lead = leadingBlanks(days.first().date),
            names = fam.names,
            mySeat = s.mySeat,
            handoffTime = custody.handoffTime,
            pending = pendingSwapDays(s.proposals),
            events = acceptedEvents(s.proposals),
            today = LocalDate.now().toString(),
            blocked = graph.router.cloudBlocked(),
        )
    }
}
