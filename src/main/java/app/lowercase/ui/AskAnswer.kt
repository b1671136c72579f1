/*
 * Immutable value holding an answer's text, source, latency in milliseconds, model and proposal
 * count.
 */
package app.lowercase.ui

import app.lowercase.ai.Source

data class AskAnswer(val text: String, val source: Source, val latencyMs: Long, val model: String, val proposals: Int)
