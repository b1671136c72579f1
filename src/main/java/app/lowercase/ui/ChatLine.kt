package app.lowercase.ui

import app.lowercase.ai.Source

/** A line of a chat: who wrote it, the text, and where an answer came from. */
data class ChatLine(
  val fromMe: Boolean,
  val text: String,
  val source: Source? = null,
  val latencyMs: Long? = null,
  val model: String? = null,
)
