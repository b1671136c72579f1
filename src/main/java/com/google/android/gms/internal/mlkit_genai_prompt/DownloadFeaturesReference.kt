/*
 * Wraps a downloader as a suspending callable that passes the callback through and returns the
 * downloader's result unchanged.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback

internal class DownloadFeaturesReference(
    private val receiver: FeatureDownloader
) {
    suspend operator fun invoke(callback: DownloadCallback): Any? {
        return receiver.downloadFeatures(callback)
    }
}
