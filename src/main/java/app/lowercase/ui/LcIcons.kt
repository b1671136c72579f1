/*
 * Holds the app's icons as properties built when the object is first used, each on the 24-unit
 * grid and painted with Ink; strokes are 2 units wide with round caps.
 */
package app.lowercase.ui

import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path

/** 24×24 vector icons drawn with the [Ink] brush. */
object LcIcons {
    /** Lock: filled rounded body plus a stroked shackle arc. */
    val Lock: ImageVector = icon("Lock") {
        // Rounded body spanning x 5 to 19 and y 10.5 to 21; each quadTo turns a corner of radius
        // 1.5.
        path(fill = Ink, fillAlpha = 1f) {
            moveTo(6.5f, 10.5f)
            lineTo(17.5f, 10.5f)
            quadTo(19f, 10.5f, 19f, 12f)
            lineTo(19f, 19.5f)
            quadTo(19f, 21f, 17.5f, 21f)
            lineTo(6.5f, 21f)
            quadTo(5f, 21f, 5f, 19.5f)
            lineTo(5f, 12f)
            quadTo(5f, 10.5f, 6.5f, 10.5f)
            close()
        }
        path(stroke = Ink, strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round) {
            moveTo(8f, 10.5f)
            lineTo(8f, 7.5f)
            // The chord from x 8 to 16 equals the diameter, so this is a half circle centred at x
            // 12; the sweep flag carries it up to y 3.5.
            arcTo(4f, 4f, 0f, false, true, 16f, 7.5f)
            lineTo(16f, 10.5f)
        }
    }

    val Close: ImageVector = icon("Close") {
        path(stroke = Ink, strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round) {
            // The second moveTo starts a separate stroke, so the two diagonals cross to form the
            // X.
            moveTo(6f, 6f)
            lineTo(18f, 18f)
            moveTo(18f, 6f)
            lineTo(6f, 18f)
        }
    }

    val ChevronLeft: ImageVector = icon("ChevronLeft") {
        path(stroke = Ink, strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            // The apex at x 8 points left; ChevronRight mirrors these points about x 12.
            moveTo(15f, 5f)
            lineTo(8f, 12f)
            lineTo(15f, 19f)
        }
    }

    val ChevronRight: ImageVector = icon("ChevronRight") {
        path(stroke = Ink, strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            moveTo(9f, 5f)
            lineTo(16f, 12f)
            lineTo(9f, 19f)
        }
    }

    val Back: ImageVector = icon("Back") {
        path(stroke = Ink, strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            // Shaft from x 20 to 5, then a separate arrowhead whose tip at x 4 sits one unit past
            // the shaft end.
            moveTo(20f, 12f)
            lineTo(5f, 12f)
            moveTo(11f, 5f)
            lineTo(4f, 12f)
            lineTo(11f, 19f)
        }
    }
}
