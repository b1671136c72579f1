/*
 * Holds two helpers: one reads the application context from the client's lazy holder, and the
 * other picks a numeric model id from a generation config and feature type.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import com.google.mlkit.genai.prompt.GenerationConfig

internal fun getAppContext(): Context {
    // Throws if the holder's value is not a Context.
    return PromptClient.appContextLazy().value as Context
}

// Maps release stage, preference and feature type to a model id; -1 when no model applies.
internal fun resolveModelId(options: GenerationConfig, featureType: FeatureType): Int {
    val modelConfig = options.modelConfig
    val releaseStage = modelConfig.releaseStage
    // Release stage is checked first, then preference. Only stages 0 and 1 with preferences 1 and
    // 2 give an id.
    return when (releaseStage) {
        0 -> {
            when (modelConfig.preference) {
                1 -> {
                    // This when is exhaustive over FeatureType, so a new constant must be handled
                    // in every branch.
                    when (featureType) {
                        // Example: stage 0, preference 1 and PROMPT give 645, while CACHED with
                        // the same stage and preference gives 651.
                        FeatureType.PROMPT -> 645
                        FeatureType.CACHED -> 651
                    }
                }

                2 -> {
                    when (featureType) {
                        FeatureType.PROMPT -> 636
                        FeatureType.CACHED -> 648
                    }
                }

                else -> -1
            }
        }

        1 -> {
            when (modelConfig.preference) {
                1 -> {
                    when (featureType) {
                        FeatureType.PROMPT -> 646
                        FeatureType.CACHED -> 653
                    }
                }

                2 ->
                    when (featureType) {
                        FeatureType.PROMPT -> 647
                        FeatureType.CACHED -> 652
                    }

                else -> -1
            }
        }

        else -> -1
    }
}
