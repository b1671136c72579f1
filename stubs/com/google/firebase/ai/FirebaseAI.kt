// Stand-in for Firebase AI Logic (com.google.firebase:firebase-ai), which no registry serves here, and
// for the Gemini models behind it, which can't be had: only the members the app calls. The "model"
// answers from the request itself (see GenerativeModel); the on-device model starts downloadable.
package com.google.firebase.ai

import com.google.firebase.FirebaseApp
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.RequestOptions
import com.google.firebase.ai.type.Tool

/** One AI entry point; it owns the state of its on-device model. */
class FirebaseAI private constructor(val app: FirebaseApp) {
    internal var deviceModel = OnDeviceModelStatus.DOWNLOADABLE

    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        tools: List<Tool>? = null,
        systemInstruction: Content? = null,
        requestOptions: RequestOptions = RequestOptions(),
        onDeviceConfig: OnDeviceConfig = OnDeviceConfig(InferenceMode.ONLY_IN_CLOUD),
    ): GenerativeModel = GenerativeModel(this, modelName, generationConfig, systemInstruction, onDeviceConfig)

    companion object {
        fun getInstance(app: FirebaseApp = FirebaseApp.getInstance()): FirebaseAI = FirebaseAI(app)
    }
}

enum class InferenceMode { ONLY_ON_DEVICE, PREFER_ON_DEVICE, PREFER_IN_CLOUD, ONLY_IN_CLOUD }

enum class InferenceSource { ON_DEVICE, IN_CLOUD }

enum class OnDeviceModelOption { PREVIEW_FAST }

enum class OnDeviceModelStatus { AVAILABLE, DOWNLOADABLE, DOWNLOADING, UNAVAILABLE }

class OnDeviceConfig(
    val mode: InferenceMode,
    val maxOutputTokens: Int? = null,
    val onDeviceModelOption: OnDeviceModelOption = OnDeviceModelOption.PREVIEW_FAST,
)

sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadInProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val exception: Exception) : DownloadStatus()
}
