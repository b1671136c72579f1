/*
 * Exercises FamilyRepo and AuthRepo against the shared Firebase project with several users, each
 * on its own named FirebaseApp. Web holds seat A, and other() makes further users who join, claim
 * seats or are refused. One test follows a family through its server calls. Another checks that
 * messages sent through the repo are chained by seq and hash, and that proposals and expenses move
 * through their states. A third checks that the local payload builders and parsers reject or drop
 * invalid input.
 */
package app.lowercase.data

import app.lowercase.Web
import app.lowercase.ai.ProposalDraft
import app.lowercase.ai.ProposalType
import app.lowercase.app
import app.lowercase.shared.Custody
import app.lowercase.shared.CustodyPattern
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.ExpenseStatus
import app.lowercase.shared.Override
import app.lowercase.shared.Seat
import app.lowercase.shared.SplitPct
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FamilyRepoTest {
    private val web = Web()

    /** A third user of the same project, signed in afresh. */
    private fun other(name: String): Pair<FamilyRepo, AuthRepo> {
        val fb = FirebaseApp.getApps(app).firstOrNull { it.name == name } ?: FirebaseApp.initializeApp(
            app, FirebaseOptions.Builder().setProjectId("demo-lowercase").setApplicationId("1:1:android:2").setApiKey("k").build(), name,
        )
        val auth = FirebaseAuth.getInstance(fb)
        auth.signOut()
        return FamilyRepo(FirebaseFirestore.getInstance(fb), FirebaseFunctions.getInstance(fb)) to AuthRepo(auth)
    }

    @Test
    fun serverCallsCreateJoinClaimReleaseAndDelete() = runBlocking {
        val (repo, auth) = other("parent-b")
        val created = web.repo.createFamily("Ana", listOf(Child("Ava", 2017)), SplitPct(60, 40),
            Custody(CustodyPattern.ALT_WEEK, "2026-01-05", Seat.A, "18:00"))
        // Invite codes are drawn only from SeatCode.ALPHABET and have exactly SeatCode.LENGTH
        // characters.
        assertTrue(created.inviteCode.all { it in SeatCode.ALPHABET } && created.inviteCode.length == SeatCode.LENGTH)
        val uid = auth.ensureSignedIn()
        // A second ensureSignedIn returns the same uid instead of signing in again.
        assertEquals(uid, auth.ensureSignedIn())
        assertEquals(created.fid, repo.joinFamily(created.inviteCode, "Ben"))
        val family = repo.watchFamily(created.fid).first()!!
        // The creator holds seat A and the joiner seat B, with the joiner's name and the 60/40
        // split stored as given.
        assertEquals(listOf(Seat.A, Seat.B, "Ben", SplitPct(60, 40)), listOf(family.seatOf(web.uid), family.seatOf(uid), family.names.b, family.split))
        // other("late") signs that user out, and ensureSignedIn signs them in again, so each
        // refusal below is checked with a freshly signed-in third user.
        assertEquals("This family already has two parents.", runCatching { other("late").let { (r, a) -> a.ensureSignedIn(); r.joinFamily(created.inviteCode, "X") } }.exceptionOrNull()?.message)
        assertEquals("You are not a member of this family.", runCatching { other("late").let { (r, a) -> a.ensureSignedIn(); r.deleteFamily(created.fid) } }.exceptionOrNull()?.message)

        val demo = web.repo.createDemoFamily()
        // Claiming a demo seat code gives seat B of that demo.
        assertEquals(ClaimedSeat(demo.fid, Seat.B), repo.claimSeat(demo.seatCode))
        assertEquals("That seat is taken.", runCatching { other("late").let { (r, a) -> a.ensureSignedIn(); r.claimSeat(demo.seatCode) } }.exceptionOrNull()?.message)
        // Releasing puts the bot back in the seat. The seat A holder cannot release, because only
        // a demo's second seat can be given back.
        assertTrue(repo.releaseSeat(demo.fid))
        assertTrue(repo.watchFamily(demo.fid).first()!!.botSeated)
        assertEquals("Only a demo's second seat can be given back.", runCatching { web.repo.releaseSeat(demo.fid) }.exceptionOrNull()?.message)

        // A message is sent first, so deletion is checked to clear the messages as well as the
        // family.
        repo.sendMessage(created.fid, uid, "hi", Assist.NONE, CheckedBy.NONE, Seat.B)
        assertTrue(web.repo.deleteFamily(created.fid))
        assertEquals(null, repo.watchFamily(created.fid).first())
        assertEquals(emptyList<Message>(), repo.watchMessages(created.fid).first())
    }

    @Test
    fun everyNewMessageIsStampedIntoTheChain() = runBlocking {
        val demo = web.demo()
        web.say(demo.fid, "one")
        val ref = web.propose(demo.fid, ProposalDraft(ProposalType.SWAP, mapOf("give" to "2026-01-09", "take" to "2026-01-13")))
        // Sent as the bot in seat B with kind SWAP and the proposal's refId, so the chain covers
        // mixed authors and kinds.
        web.repo.sendMessage(demo.fid, BOT_UID, "two", Assist.ACCEPTED, CheckedBy.ON_DEVICE, Seat.B, asBot = true, kind = MessageKind.SWAP, refId = ref)
        val messages = web.repo.watchMessages(demo.fid).first()
        // seq starts at 1 and the first prevHash is 64 zeros. Each later prevHash equals the
        // previous hash, and the family's chainHead keeps the last seq and hash.
        assertEquals(listOf(1L, 2L), messages.map { it.integrity!!.seq })
        assertEquals("0".repeat(64), messages[0].integrity!!.prevHash)
        assertEquals(messages[0].integrity!!.hash, messages[1].integrity!!.prevHash)
        assertEquals(ChainHead(2, messages[1].integrity!!.hash), web.repo.watchFamily(demo.fid).first()!!.chainHead)
        assertEquals(ChainCheck(true, 2, null, 0, messages[1].integrity!!.hash), verifyChain(messages))

        val unsigned = messages[1].copy(id = "x", integrity = null)
        val tampered = listOf(messages[0].copy(refId = "other"), messages[1], unsigned)
        // Changing refId on the first message makes verification fail even though its stored hash
        // is unchanged. A list that starts at the second message fails as well.
        assertEquals(ChainCheck(false, 0, 1, 1, "0".repeat(64)), verifyChain(tampered))
        assertEquals(false, verifyChain(listOf(messages[1])).ok)

        // Accepting the swap yields two overrides: the given day goes to seat B and the taken day
        // to seat A.
        web.repo.decideProposal(demo.fid, ref, true, Seat.B)
        val accepted = web.repo.watchProposals(demo.fid).first().single()
        assertEquals(listOf(Override("2026-01-09", Seat.B), Override("2026-01-13", Seat.A)), overridesFrom(listOf(accepted)))
        // Deciding an unknown proposal id fails.
        assertTrue(runCatching { web.repo.decideProposal(demo.fid, "missing", true, Seat.B) }.isFailure)

        val xid = web.repo.addExpense(demo.fid, Seat.A, 4_000, "Pharmacy", "2026-01-09", ExpenseCategory.MEDICAL, ExtractedBy.MANUAL)
        // markPaid moves the newly added expense to PAID.
        web.repo.markPaid(demo.fid, xid)
        assertEquals(ExpenseStatus.PAID, web.repo.watchExpenses(demo.fid).first().single().status)
        // Saving the same token twice leaves a single entry in the user's fcmTokens list.
        web.repo.saveFcmToken(web.uid, "t1")
        web.repo.saveFcmToken(web.uid, "t1")
        assertEquals(listOf("t1"), web.db.store.get("users/${web.uid}")!!["fcmTokens"])
    }

    @Test
    fun payloadsRefuseWhatTheRulesForbid() {
        val ts = Any()
        // A 4001-character body is refused, as is asBot on a message from seat A.
        assertThrows(IllegalArgumentException::class.java) { Payloads.message("x".repeat(4001), Assist.NONE, CheckedBy.NONE, Seat.A, "u", ts) }
        assertThrows(IllegalArgumentException::class.java) { Payloads.message("hi", Assist.NONE, CheckedBy.NONE, Seat.A, "u", ts, asBot = true) }
        // A swap with only a give date, and that not in year-month-day form, is refused, as is an
        // event without a title. Empty optional fields such as time are left out of the payload.
        assertThrows(IllegalArgumentException::class.java) { Payloads.proposal(ProposalDraft(ProposalType.SWAP, mapOf("give" to "9/1")), Seat.A, ts) }
        assertThrows(IllegalArgumentException::class.java) { Payloads.proposal(ProposalDraft(ProposalType.EVENT, mapOf("where" to "")), Seat.A, ts) }
        assertEquals(mapOf("title" to "Concert"), Payloads.proposal(ProposalDraft(ProposalType.EVENT, mapOf("title" to "Concert", "time" to "")), Seat.A, ts)["payload"])
        // A zero amount is refused.
        assertThrows(IllegalArgumentException::class.java) { Payloads.expense(Seat.A, 0, "m", "2026-01-01", ExpenseCategory.FOOD, ExtractedBy.MANUAL, ts) }
        // A message whose authorSeat is not a or b parses as null. An integrity map holding only
        // seq and hash parses as no integrity.
        assertEquals(null, Parse.message("m", mapOf("authorSeat" to "c", "kind" to "text")))
        assertEquals(null, Parse.message("m", mapOf("authorSeat" to "a", "kind" to "text", "integrity" to mapOf("seq" to 1L, "hash" to "h")))!!.integrity)
        // A split with only a's share comes back with b as 50. An unknown custody pattern leaves
        // custody null while the family still parses.
        assertEquals(SplitPct(70, 50), Parse.family("f", mapOf("seats" to mapOf("a" to "u"), "split" to mapOf("a" to 70L)))!!.split)
        assertEquals(null, Parse.family("f", mapOf("seats" to mapOf("a" to "u"), "custody" to mapOf("pattern" to "weekly")))!!.custody)
    }

    @Test
    fun googleLinkRefusesABlankClientIdFirst() = runBlocking {
        val (_, auth) = other("google")
        // A blank client id is refused with IllegalArgumentException before any sign-in, so uid
        // stays null.
        val e = runCatching { auth.signInWithGoogle(app, " ") }.exceptionOrNull()
        assertTrue(e is IllegalArgumentException)
        assertEquals(null, auth.uid)
        val anonymous = auth.ensureSignedIn()
        // watchUid emits the anonymous uid, and after signOut uid is null.
        assertEquals(listOf(anonymous, null), listOf(auth.watchUid().first(), auth.also { it.signOut() }.uid))
    }
}
