package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Coroutine wrapper for the checkStatus API. This class executes the checkStatus method in a
 * coroutine and sets the result in the CallbackToFutureAdapter.Completer.
 */
internal class CheckStatusCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient
) {

    suspend fun execute() {
        try {
            // Any Exception, including coroutine cancellation, fails the future through the
            // completer instead of escaping execute.
            completer.set(promptClient.generativeModel.checkStatus())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
