package app.lowercase.ai

import app.lowercase.shared.Seat

/**
 * A turn of thread context.
 */
data class ThreadLine(val seat: Seat, val text: String)
