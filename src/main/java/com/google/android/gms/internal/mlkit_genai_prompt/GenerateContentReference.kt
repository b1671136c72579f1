/*
 * Exposes the client's generation as a suspending callable that takes the request and streaming
 * callback on each call and returns whatever the client returns.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest

internal class GenerateContentReference(
    private val receiver: PromptClient
) {
    suspend operator fun invoke(request: GenerateContentRequest, callback: StreamingCallback): Any? {
        return receiver.generateContentInternal(request, callback)
    }
}
