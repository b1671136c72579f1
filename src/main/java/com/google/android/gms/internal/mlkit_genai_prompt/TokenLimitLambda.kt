/*
 * Defers the client's token-limit lookup into a suspending call that returns its result.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

private class TokenLimitLambda(
    private val manager: PromptClient
) {
    suspend fun invoke(): Any? {
        return manager.getTokenLimit()
    }
}
