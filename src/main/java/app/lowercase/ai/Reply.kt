package app.lowercase.ai

import app.lowercase.shared.Seat

/** The recent thread as "Name: text" lines, oldest first, capped to [limit] messages. */
internal fun threadText(
  thread: List<ThreadLine>,
  names: SeatNames,
  limit: Int,
): String = thread.takeLast(limit).joinToString("\n") { "${names.get(it.seat)}: ${it.text}" }

/** Starts a reply chat for [me], grounded on the recent thread. */
fun Router.startReplyChat(
  thread: List<ThreadLine>,
  me: Seat,
  names: SeatNames,
): ReplyChat = ReplyChat(this, thread, me, names)
