// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry serves here:
// documents and collections kept in memory, one store per Firebase project in the process, with only the
// members the app calls. Snapshot listeners fire at once and on every change below their path.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor(val store: Store) {
    fun collection(path: String) = CollectionReference(store, path)

    companion object {
        private val stores = ConcurrentHashMap<String, Store>()

        fun getInstance(app: FirebaseApp = FirebaseApp.getInstance()) =
            FirebaseFirestore(stores.getOrPut(app.options.projectId ?: app.name) { Store() })
    }

    /** The documents of one project, by path ("families/f1/messages/m1"), and who listens to them. */
    class Store {
        private val docs = LinkedHashMap<String, Map<String, Any?>>()
        private val listeners = CopyOnWriteArrayList<Pair<String, () -> Unit>>()

        /** Runs after a document is created, as a server trigger would: (path, data). */
        val onCreate = CopyOnWriteArrayList<(String, Map<String, Any?>) -> Unit>()

        fun get(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

        fun children(collection: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
            docs.entries.filter { it.key.substringBeforeLast('/') == collection }.map { it.key.substringAfterLast('/') to it.value }
        }

        fun write(path: String, data: Map<String, Any?>?) {
            val created = synchronized(this) {
                val isNew = path !in docs
                // Writing null also removes every document below the path. A real Firestore delete
                // leaves subcollections in place.
                if (data == null) docs.keys.removeAll { it == path || it.startsWith("$path/") } else docs[path] = data
                isNew && data != null
            }
            // Listeners run synchronously inside the write, and a collection's listener also fires
            // for writes in its subcollections. Real Firestore delivers snapshots asynchronously
            // and reports only the collection's own documents.
            listeners.filter { path.startsWith(it.first) || it.first.startsWith(path) }.forEach { it.second() }
            if (created) onCreate.forEach { it(path, data!!) }
        }

        fun listen(path: String, fire: () -> Unit): ListenerRegistration {
            val entry = path to fire
            listeners += entry
            fire()
            return ListenerRegistration { listeners.remove(entry) }
        }
    }
}

fun interface ListenerRegistration {
    fun remove()
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

class FirebaseFirestoreException(message: String) : Exception(message)

/** A write's special values: resolved when the write is applied. */
sealed class FieldValue {
    internal object ServerTimestamp : FieldValue()
    internal class ArrayUnion(val items: List<Any?>) : FieldValue()

    companion object {
        fun serverTimestamp(): FieldValue = ServerTimestamp
        fun arrayUnion(vararg items: Any?): FieldValue = ArrayUnion(items.toList())
    }
}

class SetOptions private constructor() {
    companion object {
        fun merge() = SetOptions()
    }
}

/** Applies [update] to [old]: server timestamps become now, arrayUnion adds only what is missing. */
private fun resolve(old: Map<String, Any?>?, update: Map<String, Any?>): Map<String, Any?> {
    val out = LinkedHashMap(old.orEmpty())
    update.forEach { (k, v) ->
        out[k] = when (v) {
            FieldValue.ServerTimestamp -> Timestamp.now()
            is FieldValue.ArrayUnion -> (out[k] as? List<*>).orEmpty().let { have -> have + v.items.filter { it !in have } }
            else -> v
        }
    }
    return out
}

class DocumentReference internal constructor(private val store: FirebaseFirestore.Store, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(store, "$path/$name")

    fun set(data: Map<String, Any?>, options: SetOptions? = null): Task<Void> {
        // With merge, only top-level fields are combined here. Firestore's merge also merges
        // nested maps field by field.
        store.write(path, resolve(if (options != null) store.get(path) else null, data))
        return Tasks.forResult(null)
    }

    fun update(data: Map<String, Any?>): Task<Void> {
        val old = store.get(path) ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: no document at $path"))
        store.write(path, resolve(old, data))
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        store.listen(path) { listener.onEvent(DocumentSnapshot(id, store.get(path)), null) }
}

open class Query internal constructor(protected val store: FirebaseFirestore.Store, val path: String, private val orderBy: String?) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = Query(store, path, field).also {
        require(direction == Direction.ASCENDING) { "only ascending order is supported here" }
    }

    private fun snapshot(): QuerySnapshot {
        var docs = store.children(path)
        if (orderBy != null) docs = docs.filter { it.second[orderBy] != null }.sortedBy { it.second[orderBy] as Comparable<Any> }
        return QuerySnapshot(docs.map { DocumentSnapshot(it.first, it.second) })
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        store.listen(path) { listener.onEvent(snapshot(), null) }
}

class CollectionReference internal constructor(store: FirebaseFirestore.Store, path: String) : Query(store, path, null) {
    fun document(id: String = UUID.randomUUID().toString().replace("-", "").take(20)) = DocumentReference(store, "$path/$id")

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val doc = document()
        doc.set(data)
        return Tasks.forResult(doc)
    }
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

class DocumentSnapshot(val id: String, val data: Map<String, Any?>?) {
    enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

    fun exists() = data != null

    /**
     * The behavior argument is ignored, since server timestamps were already set to local time
     * when written. Firestore instead reports pending ones as null, an estimate or the previous
     * value.
     */
    fun getData(behavior: ServerTimestampBehavior): Map<String, Any?>? = data
}
