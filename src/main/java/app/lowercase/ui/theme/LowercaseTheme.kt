package app.lowercase.ui.theme

import androidx.compose.runtime.Composable

/**
 * Accessors for the current theme colours, type and shapes, read from their
 * composition locals.
 */
object LowercaseTheme {
    /**
     * Readable only inside composition; callers recompose when the provided value changes.
     */
    val colors: LowercaseColors @Composable get() = LocalColors.current
    val type: LowercaseType @Composable get() = LocalType.current
    val shapes: LowercaseShapes @Composable get() = LocalShapes.current
}
