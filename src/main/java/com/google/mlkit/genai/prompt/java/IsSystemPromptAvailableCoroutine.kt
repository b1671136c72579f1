package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Coroutine wrapper for the isSystemPromptAvailable API. This class executes the
 * isSystemPromptAvailable method in a coroutine and sets the result in the
 * CallbackToFutureAdapter.Completer.
 */
internal class IsSystemPromptAvailableCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient
) {

    suspend fun execute() {
        try {
            // The Boolean result is boxed into the Any completer, and callers must cast it back.
            // Any Exception, including cancellation, fails the future.
            completer.set(promptClient.generativeModel.isSystemPromptAvailable())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
