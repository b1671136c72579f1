/*
 * An entry is either still Reading, or Done with its AIResult of FactsView.
 */
package app.lowercase.ui

import app.lowercase.ai.AIResult
import app.lowercase.shared.FactsView

sealed interface FactsEntry {
    data object Reading : FactsEntry

    data class Done(
        val result: AIResult<FactsView>,
    ) : FactsEntry
}
