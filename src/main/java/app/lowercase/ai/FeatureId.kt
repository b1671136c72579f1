package app.lowercase.ai

/** The AI features, as receipts name them. */
enum class FeatureId(val id: String) {
    TONE("tone"), FACTS("facts"), RECEIPT("receipt"), REPLY("reply"), CALENDAR("calendar"), BOT("bot")
}
