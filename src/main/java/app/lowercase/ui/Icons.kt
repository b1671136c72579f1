/*
 * Provides the default icon brush and a builder for 24×24 icons.
 */
package app.lowercase.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Default brush for every icon path. */
internal val Ink = SolidColor(Color.Black)

/**
 * The 24-unit viewport spans 24dp, so path coordinates equal dp.
 */
internal fun icon(name: String, block: ImageVector.Builder.() -> ImageVector.Builder): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).block().build()
