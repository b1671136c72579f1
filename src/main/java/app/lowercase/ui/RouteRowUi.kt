package app.lowercase.ui

/** One row of the routing table: the feature, its mode, why, and what happens without on-device support. */
data class RouteRowUi(
    val feature: String,
    val mode: String,
    val why: String,
    val withoutOnDevice: String,
)
