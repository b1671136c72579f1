package app.lowercase.data

import app.lowercase.ai.ProposalDraft
import app.lowercase.shared.Custody
import app.lowercase.shared.ExpenseCategory
import app.lowercase.shared.Seat
import app.lowercase.shared.SplitPct

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableOptions

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

// Cloud Firestore data access for a family document and its subcollections:
//
//   • reads — live Flow watchers over family/messages/proposals/expenses.
//   • direct writes — posting messages, proposals and expenses, deciding
//     proposals, settling expenses and registering FCM tokens.
//   • server calls — creating, joining, claiming, releasing and deleting a
//     family go through callable Cloud Functions.
class FamilyRepo(
  private val db: FirebaseFirestore,
  private val functions: FirebaseFunctions,
) {
  private fun family(fid: String): DocumentReference = db.collection("families").document(fid)

  // Live family doc. Emits null when the listener fails, the doc is missing
  // or it carries no data.
  fun watchFamily(fid: String): Flow<Family?> = callbackFlow {
    // Errors are sent as null instead of closing the Flow, so collectors keep listening after a
    // failed snapshot.
    val reg = family(fid).addSnapshotListener { snap, err ->
      trySend(if (err != null || snap == null || !snap.exists()) null
        else snap.data?.let { Parse.family(snap.id, it) })
    }
    awaitClose { reg.remove() }
  }

  // Live subcollection, ordered createdAt ASC. Documents without data or that
  // parse to null are left out; a failed snapshot emits nothing.
  private fun <T> watchList(fid: String, sub: String, parse: (String, Map<String, Any?>) -> T?):
    Flow<List<T>> = callbackFlow {
    // Firestore's orderBy leaves out documents that have no createdAt field at all, so such
    // documents never reach parse.
    val reg = family(fid).collection(sub).orderBy("createdAt", Query.Direction.ASCENDING)
      .addSnapshotListener { snap, err ->
        if (err != null || snap == null) return@addSnapshotListener
        trySend(snap.documents.mapNotNull { d ->
          d.getData(DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)?.let {
            parse(d.id, it)
          }
        })
      }
    // Removing the listener when the collector cancels stops the snapshot stream; without it the
    // listener would outlive the Flow.
    awaitClose { reg.remove() }
  }

  fun watchMessages(fid: String): Flow<List<Message>> =
    watchList(fid, "messages") { id, d -> Parse.message(id, d) }

  fun watchProposals(fid: String): Flow<List<Proposal>> =
    watchList(fid, "proposals") { id, d -> Parse.proposal(id, d) }

  fun watchExpenses(fid: String): Flow<List<Expense>> =
    watchList(fid, "expenses") { id, d -> Parse.expense(id, d) }

  // Adds a message built by Payloads and returns the new document id.
  suspend fun sendMessage(
    fid: String,
    myUid: String,
    text: String,
    assist: Assist,
    checkedBy: CheckedBy,
    asSeat: Seat,
    asBot: Boolean = false,
    kind: MessageKind = MessageKind.TEXT,
    refId: String? = null,
  ): String =
    family(fid).collection("messages")
      .add(Payloads.message(
        text, assist, checkedBy, asSeat, myUid, FieldValue.serverTimestamp(), asBot, kind, refId))
      .await().id

  // Returns the new proposal id.
  suspend fun proposeChange(fid: String, draft: ProposalDraft, asSeat: Seat): String =
    family(fid).collection("proposals")
      .add(Payloads.proposal(draft, asSeat, FieldValue.serverTimestamp()))
      .await().id

  suspend fun decideProposal(fid: String, pid: String, accept: Boolean, asSeat: Seat) {
    // update() fails if the proposal document does not exist, so a deleted proposal surfaces as an
    // exception from await().
    family(fid).collection("proposals").document(pid)
      .update(Payloads.decision(accept, asSeat, FieldValue.serverTimestamp())).await()
  }

  // Returns the new expense id.
  suspend fun addExpense(
    fid: String,
    paidBy: Seat,
    amountCents: Long,
    merchant: String,
    date: String,
    category: ExpenseCategory,
    extractedBy: ExtractedBy,
  ): String =
    family(fid).collection("expenses")
      .add(Payloads.expense(paidBy, amountCents, merchant, date, category, extractedBy, FieldValue.serverTimestamp()))
      .await().id

  suspend fun markPaid(fid: String, xid: String) {
    // Like decideProposal, this fails with an exception when the expense document is missing.
    family(fid).collection("expenses").document(xid)
      .update(Payloads.settle()).await()
  }

  // Registers this device's token on the user doc; arrayUnion leaves other
  // devices' tokens in place.
  suspend fun saveFcmToken(uid: String, token: String) {
    // Merge creates the user doc if it is missing and keeps its other fields. arrayUnion never
    // adds a token that is already in the array.
    db.collection("users").document(uid).set(
      mapOf("fcmTokens" to FieldValue.arrayUnion(token)),
      SetOptions.merge(),
    ).await()
  }

  // ── Server calls ───────────────────────────────────────────────────────
  // Invokes a callable Cloud Function with limited-use App Check tokens. A
  // reply that isn't a map becomes an empty map.
  private suspend fun call(name: String, data: Map<String, Any>): Map<*, *> =
    functions.getHttpsCallable(
      name,
      HttpsCallableOptions.Builder().setLimitedUseAppCheckTokens(true).build(),
    ).call(data)
      .await().data as? Map<*, *> ?: emptyMap<Any, Any>()

  /**
   * A reply that wasn't a map reaches here as an empty map, so every key lookup throws with that
   * key's name.
   */
  private fun string(map: Map<*, *>, key: String): String =
    map[key] as? String ?: throw IllegalStateException("missing $key in reply")

  // Returns the fid and the invite code.
  suspend fun createFamily(nameA: String, children: List<Child>, split: SplitPct, custody: Custody): CreatedFamily {
    // Only seat A's name is sent; the split carries both percentages.
    val r = call(
      "createFamily",
      mapOf(
        "names" to mapOf("a" to nameA),
        "children" to children.map { mapOf("name" to it.name, "birthYear" to it.birthYear) },
        "split" to mapOf("a" to split.a, "b" to split.b),
        "custody" to mapOf("pattern" to custody.pattern.id, "anchor" to custody.anchor, "first" to custody.first.id, "handoffTime" to custody.handoffTime),
      ),
    )
    return CreatedFamily(string(r, "fid"), string(r, "inviteCode"))
  }

  // Returns the fid of the joined family.
  suspend fun joinFamily(code: String, name: String): String {
    val r = call("joinFamily", mapOf("code" to code, "name" to name))
    return string(r, "fid")
  }

  // Returns the fid and the seat code.
  suspend fun createDemoFamily(): DemoFamily {
    val r = call("createDemoFamily", emptyMap())
    return DemoFamily(string(r, "fid"), string(r, "seatCode"))
  }

  // Falls back to seat B when the reply carries no recognised seat.
  suspend fun claimSeat(code: String): ClaimedSeat {
    val r = call("claimSeat", mapOf("code" to code))
    // A missing seat key, a non-string value or an unknown seat name all give Seat.B.
    return ClaimedSeat(string(r, "fid"), Seat.of(r["seat"] as? String) ?: Seat.B)
  }

  // True only when the server replies ok == true.
  suspend fun releaseSeat(fid: String): Boolean {
    val r = call("releaseSeat", mapOf("fid" to fid))
    // Only a boolean true counts. A missing key or the string "true" gives false.
    return r["ok"] == true
  }

  // True only when the server replies ok == true.
  suspend fun deleteFamily(fid: String): Boolean {
    val r = call("deleteFamily", mapOf("fid" to fid))
    return r["ok"] == true
  }
}
