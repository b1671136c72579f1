package app.lowercase.ai

/** Kind of change a proposal asks for. */
enum class ProposalType(val id: String) {
  /**
   * Each id is the lowercase form of its entry name.
   */
  SWAP("swap"),

  EVENT("event"),
}
