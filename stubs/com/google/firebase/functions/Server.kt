// Stand-in for the project's Cloud Functions (see FirebaseFunctions.kt): the six callable functions and
// the trigger that stamps every new message into the family's hash chain, done for real on the Firestore
// stand-in.
package com.google.firebase.functions

import app.lowercase.data.SeatCode
import app.lowercase.shared.Seat
import app.lowercase.shared.canonicalMessage
import app.lowercase.shared.chainHash
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Collections
import java.util.WeakHashMap

/**
 * Every callable and the stamp trigger run inside synchronized blocks on this object and write
 * straight to the store, so each read-modify-write of a family document finishes before the next
 * one starts; install attaches stamp only once per store.
 */
internal object Server {
    private const val GENESIS = "0000000000000000000000000000000000000000000000000000000000000000"
    private val MESSAGE = Regex("families/([^/]+)/messages/[^/]+")
    private val installed = Collections.newSetFromMap(WeakHashMap<FirebaseFirestore.Store, Boolean>())
    private val random = SecureRandom()

    private fun code() = (1..SeatCode.LENGTH).map { SeatCode.ALPHABET[random.nextInt(SeatCode.ALPHABET.length)] }.joinToString("")

    fun install(db: FirebaseFirestore) = synchronized(installed) {
        if (installed.add(db.store)) db.store.onCreate += { path, data -> stamp(db, path, data) }
    }

    /** Seq 1, 2, 3…, each hash chained to the one before it; the family keeps the chain head. */
    private fun stamp(db: FirebaseFirestore, path: String, data: Map<String, Any?>) {
        val fid = MESSAGE.matchEntire(path)?.groupValues?.get(1) ?: return
        val familyPath = "families/$fid"
        synchronized(this) {
            val family = db.store.get(familyPath) ?: return
            val head = family["chainHead"] as? Map<*, *>
            val seq = ((head?.get("seq") as? Number)?.toLong() ?: 0L) + 1
            val prev = head?.get("hash") as? String ?: GENESIS
            val created = (data["createdAt"] as? Timestamp) ?: return
            val millis = created.seconds * 1000 + created.nanoseconds / 1_000_000
            val hash = chainHash(prev, canonicalMessage(
                Seat.of(data["authorSeat"] as String) ?: return, data["kind"] as String, data["text"] as? String ?: "",
                data["refId"] as? String, millis,
            ))
            db.store.write(path, data + ("integrity" to mapOf("seq" to seq, "prevHash" to prev, "hash" to hash)))
            db.store.write(familyPath, family + ("chainHead" to mapOf("seq" to seq, "hash" to hash)))
        }
    }

    fun call(db: FirebaseFirestore, name: String, data: Map<*, *>, uid: String): Map<String, Any?> = synchronized(this) {
        when (name) {
            "createFamily" -> {
                val invite = code()
                val fid = newFamily(db, mapOf(
                    "seats" to mapOf("a" to uid, "b" to ""), "memberUids" to listOf(uid),
                    "names" to mapOf("a" to ((data["names"] as? Map<*, *>)?.get("a") as? String ?: "Parent A")),
                    "children" to data["children"], "split" to data["split"], "custody" to data["custody"],
                    "demo" to false, "inviteCode" to invite,
                ))
                mapOf("fid" to fid, "inviteCode" to invite)
            }
            "joinFamily" -> {
                val (fid, family) = find(db, "inviteCode", data["code"]) ?: fail("That invite code doesn't match a family.")
                val seats = family["seats"] as Map<*, *>
                if (seats["b"] != "" && seats["b"] != uid) fail("This family already has two parents.")
                db.store.write("families/$fid", family + mapOf(
                    "seats" to seats + ("b" to uid), "memberUids" to members(family) + uid,
                    "names" to (family["names"] as? Map<*, *>).orEmpty() + ("b" to (data["name"] as? String ?: "Parent B")),
                ))
                mapOf("fid" to fid)
            }
            "createDemoFamily" -> {
                val seatCode = code()
                val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val fid = newFamily(db, mapOf(
                    "seats" to mapOf("a" to uid, "b" to "bot"), "memberUids" to listOf(uid, "bot"),
                    "names" to mapOf("a" to "Maya", "b" to "Dan"),
                    "children" to listOf(mapOf("name" to "Ava", "birthYear" to 2017L)),
                    "split" to mapOf("a" to 50L, "b" to 50L),
                    "custody" to mapOf("pattern" to "alt-week", "anchor" to monday.toString(), "first" to "a", "handoffTime" to "17:00"),
                    "demo" to true, "seatCode" to seatCode,
                    "expiresAt" to Timestamp(Timestamp.now().seconds + 24 * 3600, 0),
                ))
                mapOf("fid" to fid, "seatCode" to seatCode)
            }
            "claimSeat" -> {
                val (fid, family) = find(db, "seatCode", data["code"]) ?: fail("That code doesn't match a seat.")
                val expires = family["expiresAt"] as? Timestamp
                if (expires != null && expires < Timestamp.now()) fail("That seat code has expired.")
                val seats = family["seats"] as Map<*, *>
                if (seats["b"] != "bot" && seats["b"] != uid) fail("That seat is taken.")
                db.store.write("families/$fid", family + mapOf(
                    "seats" to seats + ("b" to uid), "memberUids" to members(family) - "bot" + uid,
                ))
                mapOf("fid" to fid, "seat" to "b")
            }
            "releaseSeat" -> {
                val (fid, family) = member(db, data, uid)
                val seats = family["seats"] as Map<*, *>
                if (family["demo"] != true || seats["b"] != uid) fail("Only a demo's second seat can be given back.")
                db.store.write("families/$fid", family + mapOf(
                    "seats" to seats + ("b" to "bot"), "memberUids" to members(family) - uid + "bot",
                ))
                mapOf("ok" to true)
            }
            "deleteFamily" -> {
                val (fid, _) = member(db, data, uid)
                db.store.write("families/$fid", null)
                mapOf("ok" to true)
            }
            else -> fail("No function named $name.")
        }
    }

    private fun fail(message: String): Nothing = throw FirebaseFunctionsException(message)

    private fun members(family: Map<String, Any?>) = (family["memberUids"] as? List<*>).orEmpty()

    private fun newFamily(db: FirebaseFirestore, fields: Map<String, Any?>): String {
        val ref = db.collection("families").document()
        ref.set(fields + ("createdAt" to Timestamp.now()))
        return ref.id
    }

    private fun find(db: FirebaseFirestore, field: String, code: Any?): Pair<String, Map<String, Any?>>? =
        (code as? String)?.let { c -> db.store.children("families").firstOrNull { it.second[field] == c } }

    private fun member(db: FirebaseFirestore, data: Map<*, *>, uid: String): Pair<String, Map<String, Any?>> {
        val fid = data["fid"] as? String ?: fail("No family given.")
        val family = db.store.get("families/$fid") ?: fail("That family no longer exists.")
        if (uid !in members(family)) fail("You are not a member of this family.")
        return fid to family
    }
}
