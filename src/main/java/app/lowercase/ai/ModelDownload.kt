package app.lowercase.ai

/** Progress of the on-device model's download, in the app's own terms. */
sealed interface ModelDownload {
    data class Started(val bytesToDownload: Long) : ModelDownload
    data class InProgress(val bytesDownloaded: Long) : ModelDownload
    data object Completed : ModelDownload
    data class Failed(val reason: String) : ModelDownload
}
