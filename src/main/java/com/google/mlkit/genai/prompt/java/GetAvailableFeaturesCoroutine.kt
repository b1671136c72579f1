package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Coroutine wrapper for the getAvailableFeatures API. This class executes the getAvailableFeatures
 * method in a coroutine and sets the result in the CallbackToFutureAdapter.Completer.
 */
internal class GetAvailableFeaturesCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient
) {

    suspend fun execute() {
        try {
            // The feature result is stored untyped through the Any completer. Any Exception,
            // including cancellation, fails the future instead of propagating.
            completer.set(promptClient.generativeModel.getAvailableFeatures())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
