package app.lowercase.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Every colour token of the app's theme. Provided via [LocalColors].
 */
data class LowercaseColors(
    val bg: Color,
    val surface: Color,
    val field: Color,

    val ink: Color,
    val ink2: Color,
    val ink3: Color,

    val line: Color,
    val lineStrong: Color,

    val accent: Color,
    val onAccent: Color,
    val accentSoft: Color,

    val fact: Color,

    val heat: Color,
    val heatSoft: Color,

    val threat: Color,
    val threatSoft: Color,

    val ok: Color,

    val device: Color,
    val cloud: Color,
    val rules: Color,

    val pending: Color,

    val seatA: Color,
    val seatB: Color,

    val primary: Color,
    val onPrimary: Color,

    val mine: Color,
    val onMine: Color,

    val scrim: Color,
)
