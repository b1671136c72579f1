/*
 * Runs a model download from a coroutine, forwards each status update to the caller's callback,
 * and settles a future when the flow ends.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.DownloadCallback

internal class DownloadFeaturesLambda(
    private val manager: PromptClient,
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
    private val callback: DownloadCallback,
) {
    suspend fun invoke() {
        try {
            manager.download().collect(DownloadStatusCollector(callback))
            // This line runs only after the download flow finishes collecting, so success is never
            // reported early.
            completer.set(null)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
