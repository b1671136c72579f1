package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Coroutine wrapper for the generateContent API with a simple prompt. This class executes the
 * generateContent method in a coroutine and sets the result in the CallbackToFutureAdapter.
 * Completer.
 */
internal class GeneratePromptCoroutine(
    private val completer: CallbackToFutureAdapter.Completer<Any>,
    private val promptClient: PromptClient,
    private val prompt: String,
) {

    suspend fun execute() {
        try {
            // The prompt is forwarded unchanged, and its result or any thrown Exception, including
            // cancellation, settles the future instead of propagating.
            completer.set(promptClient.generativeModel.generateContent(prompt))
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
