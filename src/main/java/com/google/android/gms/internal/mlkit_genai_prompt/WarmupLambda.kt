/*
 * Runs the client's warmup in a coroutine and settles a future: null when warmup returns, or the
 * caught exception otherwise.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter

private class WarmupLambda(
    private val manager: PromptClient,
    private val completer: CallbackToFutureAdapter.Completer<Any?>
) {
    suspend fun invoke() {
        try {
            manager.warmup()
            completer.set(null)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
