/*
 * Closed set of send steps; only Write carries data: the text plus its Assist and CheckedBy
 * values.
 */
package app.lowercase.ui

import app.lowercase.data.Assist
import app.lowercase.data.CheckedBy

sealed interface SendStep {
    data object CheckFirst : SendStep
    data class Write(val text: String, val assist: Assist, val checkedBy: CheckedBy) : SendStep
    data object Held : SendStep
    data object Skip : SendStep
    data object Confirm : SendStep
}
