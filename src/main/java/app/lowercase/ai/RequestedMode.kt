package app.lowercase.ai

/** Where a feature asks to run, keyed by its config id. */
enum class RequestedMode(val id: String) {
  ONLY_ON_DEVICE("only_on_device"),
  PREFER_ON_DEVICE("prefer_on_device"),
  PREFER_IN_CLOUD("prefer_in_cloud"),
  ONLY_IN_CLOUD("only_in_cloud");

  companion object {
    /**
     * Matching trims whitespace but is case-sensitive. Unknown or blank ids give the fallback.
     */
    fun of(id: String, fallback: RequestedMode): RequestedMode =
      entries.firstOrNull { it.id == id.trim() } ?: fallback
  }
}
