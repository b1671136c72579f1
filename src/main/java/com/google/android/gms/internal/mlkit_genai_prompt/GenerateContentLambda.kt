/*
 * Captures a client and a request so generation can run later as a suspending call with no
 * streaming callback.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest

internal class GenerateContentLambda(
    private val manager: PromptClient,
    private val request: GenerateContentRequest,
) {
    suspend fun invoke(): Any? {
        return manager.generateContentInternal(request)
    }
}
