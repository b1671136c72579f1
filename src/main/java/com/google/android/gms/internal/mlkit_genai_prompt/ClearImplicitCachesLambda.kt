/*
 * Runs the client's implicit-cache clearing in a coroutine and settles a future: null on success,
 * or the thrown exception on failure.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter

private class ClearImplicitCachesLambda(
    private val manager: PromptClient,
    private val completer: CallbackToFutureAdapter.Completer<Any?>
) {
    suspend fun invoke() {
        try {
            manager.clearImplicitCaches()
            completer.set(null)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
