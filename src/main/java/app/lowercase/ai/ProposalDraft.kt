package app.lowercase.ai

/** What a proposal asks to change. */
data class ProposalDraft(
  val type: ProposalType,
  val payload: Map<String, String>,
)
