package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.StreamingCallback

/**
 * Coroutine wrapper for the streaming generateContent API with a simple prompt. This class
 * executes the generateContent method with a StreamingCallback in a coroutine and sets the result
 * in the CallbackToFutureAdapter.Completer.
 */
internal class GeneratePromptStreamingCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient,
    private val prompt: String,
    private val callback: StreamingCallback,
) {

    suspend fun execute() {
        try {
            // The callback is passed through as is, and the completer is set only after the
            // suspending call returns. A thrown Exception, including cancellation, fails the
            // future.
            completer.set(promptClient.generativeModel.generateContent(prompt, callback))
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
