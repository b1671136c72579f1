package app.lowercase.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * Corner shapes of the theme, from smallest to pill-shaped.
 */
data class LowercaseShapes(
    val xs: RoundedCornerShape,
    val sm: RoundedCornerShape,
    val md: RoundedCornerShape,
    val lg: RoundedCornerShape,
    val pill: RoundedCornerShape,
)
