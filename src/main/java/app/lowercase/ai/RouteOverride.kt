package app.lowercase.ai

/** A manual override of the routing, with a label for display. */
enum class RouteOverride(val id: String, val label: String) {
  /**
   * Ids use hyphens, while RequestedMode ids use underscores.
   */
  AUTO("auto", "Auto"),
  FORCE_DEVICE("force-device", "Force on-device"),
  FORCE_CLOUD("force-cloud", "Force cloud"),
  OFFLINE("offline", "Simulate offline");
}
