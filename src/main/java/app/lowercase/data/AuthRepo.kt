package app.lowercase.data

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * The account behind the app.
 *
 * Signs into anonymous Firebase auth when there is no user yet. An
 * anonymous account can later be linked to a Google account, which
 * keeps the same uid.
 */
class AuthRepo(private val auth: FirebaseAuth) {

    /** the uid we write under. null until someone signs in. */
    val uid: String? get() = auth.currentUser?.uid

    /**
     * Fires the uid whenever auth either signs in or out.
     */
    fun watchUid(): Flow<String?> = callbackFlow {
        // Firebase also calls the listener once on registration, so a collector gets the current
        // uid first.
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser?.uid) }
        auth.addAuthStateListener(listener)
        // Removing the listener when the collector cancels stops further sends to a closed flow.
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /**
     * Signs in anonymously if there's no user yet; returns the uid.
     * Safe to call on every launch - reuses the existing user when
     * there is one.
     */
    suspend fun ensureSignedIn(): String =
        auth.currentUser?.uid ?: auth.signInAnonymously().await().user!!.uid

    /**
     * Opens the Google account picker. If the current account is
     * anonymous, it is linked to the Google credential we get back;
     * otherwise we sign in with that credential. Returns the resulting
     * account's uid.
     *
     * Throws when the user dismisses the picker, auth errors, or no
     * Google account is available. Callers are expected to surface the
     * failure to the UI.
     */
    suspend fun signInWithGoogle(activityContext: Context, webClientId: String): String {
        // Fails with IllegalArgumentException before any picker UI opens.
        require(webClientId.isNotBlank()) { "google.webClientId is not set in local.properties" }

        // Unfiltered accounts lets a first-time user pick any Google account on the device.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(webClientId)
            .setFilterByAuthorizedAccounts(false)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        val credentialManager = CredentialManager.create(activityContext)
        // Needs an activity context because it shows UI; suspends until a choice and throws if
        // dismissed.
        val response = credentialManager.getCredential(activityContext, request)
        val credential = response.credential
        // Only a Google ID token credential can become a Firebase credential; anything else throws
        // IllegalStateException.
        check(credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            "unexpected credential type"
        }
        val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
        // The ID token alone is used; no access token is passed.
        val firebaseCred = GoogleAuthProvider.getCredential(googleCred.idToken, null)

        val existing = auth.currentUser
        // Linking keeps the anonymous uid, so data written under it stays reachable; otherwise the
        // Google account's uid replaces it.
        val result = if (existing != null && existing.isAnonymous) {
            existing.linkWithCredential(firebaseCred).await()
        } else {
            auth.signInWithCredential(firebaseCred).await()
        }
        return result.user!!.uid
    }

    /** signs out. auth state watchers will re-emit null. */
    fun signOut() {
        auth.signOut()
    }
}
