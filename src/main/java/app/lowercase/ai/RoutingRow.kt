package app.lowercase.ai

import app.lowercase.config.ConfigKey

/** One routing row: what the call is and where it runs. */
data class RoutingRow(
    val feature: String,
    /** The config keys whose modes drive this row; empty when the row has a fixed mode. */
    val modeKeys: List<ConfigKey>,
    /** When no config key drives the row, the fixed mode it always runs as. */
    val fixedMode: String?,
    /** Why the row routes the way it does. */
    val why: String,
    /** What happens without the on-device model. */
    val withoutOnDevice: String,
)
