package app.lowercase.ai

/** Result envelope of an AI call: `data` plus where it came from, how long it took and which model produced it. */
data class AIResult<T>(
    val data: T?,
    val source: Source,
    val latencyMs: Long,
    val model: String,
    val leftDevice: String?,
    val note: String? = null,
)
