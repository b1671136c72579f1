package app.lowercase.ai

import kotlinx.serialization.json.JsonElement

/** A call the model wants run: its name, its arguments, and a per-call id when the SDK supplies one. */
data class ToolCall(
    val name: String,
    val args: Map<String, JsonElement>,
    val id: String? = null,
)
