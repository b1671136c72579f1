package app.lowercase.ai

import kotlinx.serialization.json.JsonObject

/** The answer you send back to the model after running the real function. */
data class ToolResult(val name: String, val response: JsonObject, val id: String? = null)
