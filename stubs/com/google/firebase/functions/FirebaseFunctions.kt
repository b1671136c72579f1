// Stand-in for Cloud Functions for Firebase (com.google.firebase:firebase-functions), which no registry
// serves here: getHttpsCallable(name, options).call(data) runs the project's server work (Server.kt) for
// real, on the same Firestore stand-in, as the calling app's signed-in user.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Unlike the Firebase SDK, calls run in-process through Server and complete at once, and
 * getHttpsCallable ignores its options.
 */
class FirebaseFunctions private constructor(private val app: FirebaseApp) {
    fun getHttpsCallable(name: String, options: HttpsCallableOptions = HttpsCallableOptions.Builder().build()) =
        HttpsCallableReference(app, name)

    companion object {
        fun getInstance(app: FirebaseApp = FirebaseApp.getInstance()): FirebaseFunctions {
            Server.install(FirebaseFirestore.getInstance(app))
            return FirebaseFunctions(app)
        }
    }
}

class HttpsCallableReference internal constructor(private val app: FirebaseApp, private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        // The SDK would still send the call without a signed-in user, but here the call fails
        // instead.
        val uid = FirebaseAuth.getInstance(app).currentUser?.uid ?: throw FirebaseFunctionsException("You need to be signed in.")
        Tasks.forResult(HttpsCallableResult(Server.call(FirebaseFirestore.getInstance(app), name, data as? Map<*, *> ?: emptyMap<Any, Any>(), uid)))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    }
}

class HttpsCallableResult(val data: Any?)

class HttpsCallableOptions private constructor(val limitedUseAppCheckTokens: Boolean) {
    class Builder {
        private var limitedUse = false
        fun setLimitedUseAppCheckTokens(limitedUse: Boolean) = apply { this.limitedUse = limitedUse }
        fun build() = HttpsCallableOptions(limitedUse)
    }
}

class FirebaseFunctionsException(message: String) : Exception(message)
