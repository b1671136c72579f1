package app.lowercase.ui

/** The chat panel state. */
data class ChatState(
  val open: Boolean = false,
  val log: List<ChatLine> = emptyList(),
  val busy: Boolean = false,
  val context: String? = null,
)
