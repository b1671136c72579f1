package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.prompt.GenerateContentRequest

/**
 * Coroutine wrapper for the generateContent API with GenerateContentRequest. This class executes
 * the generateContent method in a coroutine and sets the result in the
 * CallbackToFutureAdapter.Completer.
 */
internal class GenerateRequestCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient,
    private val request: GenerateContentRequest,
) {

    suspend fun execute() {
        try {
            // The completer is typed Any, so the response reaches the future untyped and callers
            // must cast it. Any Exception, including cancellation, fails the future.
            completer.set(promptClient.generativeModel.generateContent(request))
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
