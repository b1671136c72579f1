package app.lowercase.ai

/** A tool the model can call — declaration only, no execution. */
data class ToolDeclaration(
    val name: String,
    val description: String,
    val parameters: List<String>,
    val optional: List<String> = emptyList(),
)
