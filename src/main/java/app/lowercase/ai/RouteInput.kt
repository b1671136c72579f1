package app.lowercase.ai

/** Inputs to the routing decision. */
data class RouteInput(
  val requested: RequestedMode,
  val override: RouteOverride,
  val device: DeviceStatus,
  val cloudBlocked: String?,
)
