// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry serves here:
// a plain sign-in stand-in, one signed-in user per FirebaseApp, with only the members the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    internal fun signedIn(user: FirebaseUser?): Task<AuthResult> {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
        return Tasks.forResult(AuthResult(user))
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInAnonymously(): Task<AuthResult> = signedIn(FirebaseUser(this, newUid(), isAnonymous = true))

    /** A Google credential signs in as the account it names. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        signedIn(FirebaseUser(this, "google:" + credential.idToken.hashCode().toUInt().toString(16), isAnonymous = false))

    fun signOut() {
        signedIn(null)
    }

    companion object {
        private val instances = ConcurrentHashMap<FirebaseApp, FirebaseAuth>()

        fun getInstance(app: FirebaseApp = FirebaseApp.getInstance()): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth() }

        private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)
    }
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, isAnonymous: Boolean) {
    var isAnonymous: Boolean = isAnonymous
        private set

    /** Links the credential to this user, keeping its uid. */
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> {
        // This stub ignores the credential and always links. Firebase fails when the credential
        // already belongs to another account.
        isAnonymous = false
        return auth.signedIn(this)
    }
}

class AuthResult(val user: FirebaseUser?)

open class AuthCredential internal constructor(val idToken: String)

object GoogleAuthProvider {
    /**
     * This stub requires the ID token and ignores the access token, unlike Firebase, which accepts
     * either one.
     */
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(requireNotNull(idToken) { "no ID token" })
}
