package app.lowercase.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration

import app.lowercase.ui.theme.LowercaseColors

/**
 * Underlines and colors the marked spans. The text itself is left unchanged,
 * so offsets map 1:1; marks ending past the text are skipped.
 */
class Highlights(private val marks: List<Mark>, private val colors: LowercaseColors) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val styled = AnnotatedString.Builder(text).apply {
            marks.forEach { mark ->
                if (mark.end <= text.length) {
                    addStyle(
                        when (mark.kind) {
                            // Every kind is underlined. HEAT tints only the background, FACT only
                            // the text color, and THREAT sets both.
                            MarkKind.HEAT -> SpanStyle(background = colors.heatSoft, textDecoration = TextDecoration.Underline)
                            MarkKind.THREAT -> SpanStyle(color = colors.threat, background = colors.threatSoft, textDecoration = TextDecoration.Underline)
                            MarkKind.FACT -> SpanStyle(color = colors.fact, textDecoration = TextDecoration.Underline)
                        },
                        mark.start,
                        mark.end,
                    )
                }
            }
        }.toAnnotatedString()
        // No characters are added or removed, so identity offsets keep the cursor and selection
        // aligned.
        return TransformedText(styled, OffsetMapping.Identity)
    }

    /**
     * Equality and hash use the marks and the colors, so a theme switch restyles the field.
     */
    override fun equals(other: Any?) = other is Highlights && other.marks == marks && other.colors == colors
    override fun hashCode() = 31 * marks.hashCode() + colors.hashCode()
}
