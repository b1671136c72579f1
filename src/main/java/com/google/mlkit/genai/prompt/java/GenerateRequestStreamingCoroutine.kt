package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest

/**
 * Coroutine wrapper for the streaming generateContent API with GenerateContentRequest. This class
 * executes the generateContent method with a StreamingCallback in a coroutine and sets the result
 * in the CallbackToFutureAdapter.Completer.
 */
internal class GenerateRequestStreamingCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient,
    private val request: GenerateContentRequest,
    private val callback: StreamingCallback,
) {

    suspend fun execute() {
        try {
            // The callback is handed straight to generateContent, and the future is settled only
            // once that suspending call returns or throws. Cancellation is caught as an Exception
            // too.
            completer.set(promptClient.generativeModel.generateContent(request, callback))
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
