package app.lowercase.ai

/** Warm-up lifecycle of an engine instance. */
enum class WarmState { IDLE, WARMING, READY, UNAVAILABLE }
