package app.lowercase.ai

/** What started a tone check. */
enum class ToneTrigger {
    PAUSE,

    SEND,

    CONFIRM,
}
