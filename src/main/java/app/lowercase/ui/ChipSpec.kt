package app.lowercase.ui

/** A chip's text plus its optional tone. */
data class ChipSpec(val text: String, val tone: ChipTone?)
