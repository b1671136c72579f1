package app.lowercase.shared

/** Tone levels, from calm to threat. */
enum class ToneLevel(
  /** Stable string id of the level. */
  val id: String,
) {
  /**
   * Declared in rising severity, so compareTo and ordinal follow it.
   */
  CALM("calm"),
  TENSE("tense"),
  HOSTILE("hostile"),
  THREAT("threat"),
  ;

  companion object {
    /**
     * Null or an unknown id gives null.
     */
    fun of(id: String?): ToneLevel? = entries.firstOrNull { it.id == id }
  }
}
