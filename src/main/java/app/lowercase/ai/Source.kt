package app.lowercase.ai

/** What actually produced a result: the on-device model, the cloud, or rules. */
enum class Source { ON_DEVICE, IN_CLOUD, RULES }
