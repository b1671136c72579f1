package app.lowercase.ui

/** Provenance tone for a chip. */
enum class ChipTone { ON_DEVICE, IN_CLOUD, RULES, PENDING }
