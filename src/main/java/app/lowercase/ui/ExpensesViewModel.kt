/*
 * Exposes the expense screen's state, derived from the session's family state, and drives a form
 * for adding an expense that can be prefilled from a receipt photo. ui is recomputed from each
 * session.flow emission through toUi. form is a separate flow that edit, onReceipt and submit
 * change. notice holds a markPaid failure until clearNotice. Session calls run in viewModelScope
 * and rethrow cancellation, so clearing the view model stops them.
 */
package app.lowercase.ui

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.lowercase.AppGraph
import app.lowercase.ai.Source
import app.lowercase.ai.readReceipt
import app.lowercase.data.Expense
import app.lowercase.data.ExtractedBy
import app.lowercase.data.FamilyState
import app.lowercase.shared.BalanceItem
import app.lowercase.shared.balance
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Turns [FamilyState] into expense UI state; the balance arithmetic comes
 *  from the shared core, this only assembles it. */
class ExpensesViewModel(private val graph: AppGraph) : ViewModel() {

    /** One-shot message from an action that failed (e.g. mark-paid). */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * The initial value is computed synchronously from session.flow.value, so collectors see the
     * current family at once. WhileSubscribed(5_000) keeps the upstream running for five seconds
     * after the last collector leaves.
     */
    val ui: StateFlow<ExpensesUi?> =
        graph.session.flow
            .map { s -> toUi(s) }
            // initial value computed from the current state
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), toUi(graph.session.flow.value))

    private fun toUi(s: FamilyState): ExpensesUi? {
        // With no family the whole UI state is null, not an empty screen.
        val family = s.family ?: return null
        return ExpensesUi(
            family.names,
            s.mySeat,
            family.split,
            runCatching {
                // If the balance calculation throws, only the balance field becomes null and the
                // rest of the state is still shown.
                balance(s.expenses.map { BalanceItem(it.paidBy, it.amountCents, it.status) }, family.split)
            }.getOrNull(),
            // newest first
            s.expenses.reversed(),
        )
    }

    private val _form = MutableStateFlow(ExpenseForm())
    val form: StateFlow<ExpenseForm> = _form.asStateFlow()

    fun edit(change: (ExpenseForm) -> ExpenseForm) {
        // Any edit clears the previous error message.
        _form.update { change(it).copy(error = null) }
    }

    /** Reads a receipt photo and fills the form from what was extracted. */
    fun onReceipt(bitmap: Bitmap) {
        _form.update { it.copy(reading = true, error = null) }
        viewModelScope.launch {
            val r = graph.router.readReceipt(bitmap)
            val d = r.data
            // Extracted fields replace the form's values only where the reader returned something.
            // For example, an amount of 12.5 becomes "12.50": Locale.US keeps the decimal point a
            // dot whatever the device locale.
            _form.update { f ->
                f.copy(
                    reading = false,
                    receipt = r,
                    amount = d?.amount?.let { "%.2f".format(Locale.US, it) } ?: f.amount,
                    merchant = d?.merchant ?: f.merchant,
                    date = d?.date ?: f.date,
                    category = d?.category ?: f.category,
                    extractedBy = when {
                        // If nothing was extracted, the earlier extractedBy is kept. A source
                        // other than the two named counts as manual.
                        d == null -> f.extractedBy
                        r.source == Source.ON_DEVICE -> ExtractedBy.ON_DEVICE
                        r.source == Source.IN_CLOUD -> ExtractedBy.IN_CLOUD
                        else -> ExtractedBy.MANUAL
                    },
                )
            }
        }
    }

    fun onReceiptUnreadable() {
        _form.update { it.copy(error = "Couldn’t open that photo.") }
    }

    fun submit() {
        val f = _form.value
        val cents = f.amountCents
        // This stops a second submit while the first is still saving.
        if (f.saving) return
        if (cents == null || f.merchant.isBlank()) {
            _form.update { it.copy(error = "Enter an amount and what it was for.") }
            return
        }
        // saving stays true until success resets the form or a failure clears it.
        _form.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                graph.session.addExpense(cents, f.merchant.trim(), f.date, f.category, f.extractedBy)
                // Edits made while the save was in flight are dropped by this reset.
                _form.value = ExpenseForm() // reset the form
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported as a save
                // error.
                throw e
            } catch (e: Exception) {
                _form.update { it.copy(saving = false, error = e.message ?: "Could not save.") }
            }
        }
    }

    /** Marks the expense as paid; a failure is reported through [notice]. */
    fun markPaid(x: Expense) {
        viewModelScope.launch {
            try {
                graph.session.markPaid(x)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Falls back to the exception's class name when it has no message.
                _notice.value = "Could not mark it paid: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /** Clears the current notice once it has been shown. */
    fun clearNotice() { _notice.value = null }
}
