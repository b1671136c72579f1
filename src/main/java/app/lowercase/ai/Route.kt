package app.lowercase.ai

/** A resolved route: the mode to run in, with an optional [note]. */
data class Route(
  val mode: RequestedMode?,
  val note: String? = null,
)
