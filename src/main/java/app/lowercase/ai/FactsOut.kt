/*
 * Serializable record of asks, deadlines and amounts lists, plus a hostility string and threat
 * flag.
 */
package app.lowercase.ai

import kotlinx.serialization.Serializable

@Serializable
data class FactsOut(
    val asks: List<String>,
    val deadlines: List<String>,
    val amounts: List<String>,
    val hostility: String,
    val threat: Boolean,
)
