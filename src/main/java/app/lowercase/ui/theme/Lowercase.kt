/*
 * Defines the app's theme: one light palette, the app's own text styles and its corner shapes.
 * These are exposed as static composition locals and mapped onto a Material3 light colour scheme.
 * LowercaseTheme installs all three locals and MaterialTheme together, so code inside reads both
 * the custom values and Material's typography. Because the locals have defaults, a read outside
 * the theme still gets the light values instead of failing.
 */
package app.lowercase.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's own text styles, beside MaterialTheme's typography. */
data class LowercaseType(
    val wordmark: TextStyle,
    val code: TextStyle,
    val mono: TextStyle,
    val monoSmall: TextStyle,
    val meta: TextStyle,
    val overline: TextStyle,
    val amount: TextStyle,
)

/** One light palette: seats, tones and states each get their own colour; ink stays readable on every surface. */
val LightColors = LowercaseColors(
    bg = Color(0xFFF7F5F0), surface = Color(0xFFFFFFFF), field = Color(0xFFF0EDE6),
    ink = Color(0xFF1C1B19), ink2 = Color(0xFF55524C), ink3 = Color(0xFF8A867E),
    line = Color(0xFFE2DED5), lineStrong = Color(0xFFC4BFB3),
    accent = Color(0xFF2F5D50), onAccent = Color(0xFFFFFFFF), accentSoft = Color(0xFFDCEBE5),
    fact = Color(0xFF1F5FA8),
    heat = Color(0xFFB4530F), heatSoft = Color(0xFFFBE8D8),
    threat = Color(0xFFB3261E), threatSoft = Color(0xFFF9DEDC),
    ok = Color(0xFF2E7D32),
    device = Color(0xFF2E7D32), cloud = Color(0xFF1565C0), rules = Color(0xFF757575),
    pending = Color(0xFFC77C02),
    seatA = Color(0xFF7E57C2), seatB = Color(0xFF00897B),
    primary = Color(0xFF2F5D50), onPrimary = Color(0xFFFFFFFF),
    mine = Color(0xFF2F5D50), onMine = Color(0xFFFFFFFF),
    scrim = Color(0x99000000),
)

/**
 * The wordmark uses negative letter spacing to tighten the word. The code style uses wide spacing
 * and monospace so each character stands apart.
 */
val DefaultType = LowercaseType(
    wordmark = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = (-0.5).sp),
    code = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 24.sp, letterSpacing = 4.sp),
    mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
    monoSmall = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp),
    meta = TextStyle(fontSize = 12.sp),
    overline = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.sp),
    amount = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
)

/**
 * pill uses 50 percent corners, which fully rounds the ends of any height.
 */
val DefaultShapes = LowercaseShapes(
    xs = RoundedCornerShape(4.dp), sm = RoundedCornerShape(8.dp), md = RoundedCornerShape(12.dp),
    lg = RoundedCornerShape(16.dp), pill = RoundedCornerShape(50),
)

/**
 * Static locals do not track readers, which suits values that are only ever provided once here.
 * Changing them would recompose the whole subtree.
 */
val LocalColors = staticCompositionLocalOf { LightColors }
val LocalType = staticCompositionLocalOf { DefaultType }
val LocalShapes = staticCompositionLocalOf { DefaultShapes }

/** The app's theme over MaterialTheme. */
@Composable
fun LowercaseTheme(content: @Composable () -> Unit) {
    // The palette is always LightColors, whatever the system's dark mode setting.
    val c = LightColors
    CompositionLocalProvider(LocalColors provides c, LocalType provides DefaultType, LocalShapes provides DefaultShapes) {
        // Only the listed roles are mapped, and the rest keep Material's light defaults. error
        // maps to the threat colour, so Material error states match the app's threat red.
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = c.primary, onPrimary = c.onPrimary, background = c.bg, onBackground = c.ink,
                surface = c.surface, onSurface = c.ink, onSurfaceVariant = c.ink2, outline = c.line, error = c.threat,
            ),
            content = content,
        )
    }
}
