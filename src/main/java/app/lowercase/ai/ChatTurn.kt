package app.lowercase.ai

/** One turn of a chat. */
data class ChatTurn(val fromUser: Boolean, val text: String)
