package app.lowercase.data

import android.content.Context
import android.content.SharedPreferences
import app.lowercase.ai.ProposalDraft
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.Seat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the family this device is seated in and exposes a single observable
 * [flow]. It also persists which family this device is seated in, so a reopen
 * lands you straight back in your family.
 *
 * With no Firebase connection, [flow] stays empty and the mutating calls throw
 * [IllegalStateException].
 */
class FamilySession(
    context: Context,
    private val repo: FamilyRepo?,
    private val auth: AuthRepo?,
    private val scope: CoroutineScope,
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    private val state = MutableStateFlow(FamilyState())
    val flow: StateFlow<FamilyState> = state.asStateFlow()

    /** The active collector jobs; cancelled and replaced on every (re)open. */
    private var watchers: List<Job> = emptyList()

    init {
        // Restore the family this device was seated in last time.
        val saved = prefs.getString(KEY_FID, null)
        val uid = auth?.uid
        // Restores only when both a saved fid and a signed-in uid exist; otherwise the saved fid
        // is left in prefs untouched.
        if (saved != null && uid != null) open(saved, uid)
    }

    val hasFamily: Boolean get() = state.value.fid != null

    /**
     * Redeem [code] for a seat in a family: signs in, claims the seat, then
     * opens the family.
     */
    suspend fun claimSeat(code: String): ClaimedSeat {
        val r = checkNotNull(repo) { "not configured" }
        val a = checkNotNull(auth)
        val uid = a.ensureSignedIn()
        val result = r.claimSeat(code)
        open(result.fid, uid)
        return result
    }

    /** Give up this seat and close the local session. Does nothing if not seated. */
    suspend fun releaseSeat() {
        val fid = state.value.fid ?: return
        // If releaseSeat throws or the server refuses, close() is skipped and the family stays open
        // on this device.
        check(repo?.releaseSeat(fid) != false) { "the server kept the seat" }
        close()
    }

    /** Hook the streams to [fid] and remember it on this device. */
    fun open(fid: String, uid: String) {
        // Without a repo this returns before close(), so any current state and the saved fid stay
        // as they are.
        val r = repo ?: return
        // close() also removes KEY_FID, so the new fid must be saved after it; reversing the order
        // would erase it. Cancelling first also stops the old family's collectors from writing
        // into the new state.
        close() // drop any previous family's listeners
        prefs.edit().putString(KEY_FID, fid).apply()
        // Starts from a fresh state, so loaded stays false and the lists stay at their
        // defaults until each stream first emits.
        state.value = FamilyState(fid = fid, uid = uid)
        watchers = listOf(
            scope.launch {
                r.watchFamily(fid).collect { f -> state.update { it.copy(family = f, loaded = true) } }
            },
            scope.launch { r.watchMessages(fid).collect { m -> state.update { it.copy(messages = m) } } },
            scope.launch { r.watchProposals(fid).collect { p -> state.update { it.copy(proposals = p) } } },
            scope.launch { r.watchExpenses(fid).collect { e -> state.update { it.copy(expenses = e) } } },
        )
    }

    /** Stop listening, forget the family on this device, and clear state. */
    fun close() {
        watchers.forEach { it.cancel() }
        watchers = emptyList()
        prefs.edit().remove(KEY_FID).apply()
        state.value = FamilyState()
    }

    // --- mutations (require a family) ---------------------------------------

    private fun seated(): Seated {
        val s = state.value
        val fid = s.fid
        val uid = s.uid
        val seat = s.mySeat
        checkNotNull(repo) { "This build is not connected to Firebase." }
        check(fid != null && uid != null && seat != null) { "Not seated in a family on this device." }
        return Seated(repo, fid, uid, seat)
    }

    private class Seated(val repo: FamilyRepo, val fid: String, val uid: String, val seat: Seat)

    suspend fun send(text: String, assist: Assist, checkedBy: CheckedBy) {
        seated().let { it.repo.sendMessage(it.fid, it.uid, text, assist, checkedBy, it.seat) }
    }

    suspend fun propose(draft: ProposalDraft) = seated().let { s ->
        val id = s.repo.proposeChange(s.fid, draft, s.seat)
        // Sent after the proposal is created so refId can point at it; if sending fails, the
        // proposal still exists without a message.
        s.repo.sendMessage(s.fid, s.uid, proposalMessageText(draft), Assist.NONE, CheckedBy.NONE, s.seat,
            kind = MessageKind.SWAP, refId = id)
        // Makes the function return Unit instead of the result of sendMessage.
        Unit
    }

    suspend fun decide(p: Proposal, accept: Boolean) = seated().let { it.repo.decideProposal(it.fid, p.id, accept, it.seat) }

    suspend fun addExpense(amountCents: Long, merchant: String, date: String, category: ExpenseCategory, extractedBy: ExtractedBy) =
        seated().let { s ->
            val id = s.repo.addExpense(s.fid, s.seat, amountCents, merchant, date, category, extractedBy)
            s.repo.sendMessage(s.fid, s.uid, expenseMessageText(merchant, amountCents, date), Assist.NONE, CheckedBy.NONE, s.seat,
                kind = MessageKind.EXPENSE, refId = id)
            Unit
        }

    suspend fun markPaid(e: Expense) = seated().let { it.repo.markPaid(it.fid, e.id) }

    suspend fun deleteFamily() = seated().let { s ->
        check(s.repo.deleteFamily(s.fid)) { "the server kept the family" }
        // Runs only after deleteFamily returns true; if it throws or refuses, the session stays open.
        close()
    }

    private companion object {
        const val KEY_FID = "fid"
    }
}
