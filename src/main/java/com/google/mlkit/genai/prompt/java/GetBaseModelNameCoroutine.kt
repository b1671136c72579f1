package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Coroutine wrapper for the getBaseModelName API. This class executes the getBaseModelName method
 * in a coroutine and sets the result in the CallbackToFutureAdapter.Completer.
 */
internal class GetBaseModelNameCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient
) {

    suspend fun execute() {
        try {
            // The returned name is stored untyped through the Any completer. Any Exception,
            // including cancellation, fails the future rather than escaping execute.
            completer.set(promptClient.generativeModel.getBaseModelName())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
